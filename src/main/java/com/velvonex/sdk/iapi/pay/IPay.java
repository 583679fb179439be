/*
 * Single-method payment entry point; GooglePlayPay implements it, and PayFactory returns it as
 * this type.
 */
package com.velvonex.sdk.iapi.pay;

import android.content.Context;
import android.os.Bundle;

import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.PayResult;

public interface IPay {
    void pay(Context context, Bundle args, ApiCallBack<PayResult> callback);
}
