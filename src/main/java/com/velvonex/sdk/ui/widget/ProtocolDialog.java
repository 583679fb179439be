/*
 * Shows the protocol panel in a styled dialog. Tapping its close view dismisses the dialog and
 * then reports PROTOCOL_CONFIRM to the login callback given at construction.
 */
package com.velvonex.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvonex.sdk.R;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.utils.Constants;

public class ProtocolDialog extends Dialog {

    private ApiCallBack<LoginResult> mApiCallBack;

    /**
     * apiCallBack must not be null, because the close handler calls it without a check.
     */
    public ProtocolDialog(Context context,ApiCallBack<LoginResult> apiCallBack) {
        super(context, R.style.velvonex_protocol_style);
        mApiCallBack = apiCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_dialog_protocol);
        TextView closeView = findViewById(R.id.protocol_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProtocolDialog.this.dismiss();
                // The result holds only a new empty UserInfo and an empty string, so the status
                // code (5) is what carries the meaning.
                mApiCallBack.onFinished(Constants.StatusCode.PROTOCOL_CONFIRM,new LoginResult(new UserInfo(), ""));
            }
        });
    }
}
