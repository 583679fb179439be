/*
 * Maps a payment platform code to an IPay. The GOOGLE_PLAY case and every other value alike return
 * a new GooglePlayPay on each call.
 */
package com.velvonex.sdk.framework.business.pay;

import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.utils.Constants;

public class PayFactory {

    public static IPay getIpayInstance(int platform) {
        IPay pay;
        switch (platform) {
            case Constants.PayType.GOOGLE_PLAY:
                // Google Play
                pay = new GooglePlayPay();
                break;
            default:
                pay = new GooglePlayPay();
        }
        return pay;
    }
}
