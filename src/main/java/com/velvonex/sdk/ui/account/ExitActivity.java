/*
 * Asks whether to leave the game and returns the choice to the caller as an activity result. Both
 * buttons and the back key end in handlerResult, which puts the status code under status_code,
 * sets RESULT_OK and finishes: EXIT_GAME for exit, CONTINUE_GAME for cancel or back. When
 * Constants.DEBUG is set, exit first opens a dialog listing requireEvents and the entries missing
 * from callEvents, and only that dialog's ok button sends EXIT_GAME.
 */
package com.velvonex.sdk.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvonex.sdk.R;
import com.velvonex.sdk.framework.business.evenlog.APIInvokeAfterHandlerImpl;
import com.velvonex.sdk.ui.base.BaseActivity;
import com.velvonex.sdk.utils.Constants;

import java.util.HashSet;
import java.util.Set;

/**
 * 退出界面
 */

public class ExitActivity extends BaseActivity implements View.OnClickListener {

    //退出游戏，退出账号
    private Button mExit;
    private Button mCancel;

    //()()()()()()()()()()LifeCycle()()()()()()()()()()
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_exit);
        initVariable();
        initView();
        initListener();
    }

    //()()()()()()()()()()Init()()()()()()()()()()
    @Override
    public void initVariable() {
        mExit = findViewById(R.id.exit_confirm);
        mCancel = findViewById(R.id.exit_cancel);
    }

    @Override
    public void initListener() {
        mExit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public <T> void handlerResult(int statusCode, T data) {
        Intent intent = new Intent();
        intent.putExtra("status_code", statusCode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    //()()()()()()()()()()Click Callback()()()()()()()()()()

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == mExit.getId()) {
            if (Constants.DEBUG) {
                // Works on a copy so the removeAll below leaves the static requireEvents set
                // untouched. Example: required {a, b, c} with called {a} lists b and c as missing.
                Set<String> missingEvents = new HashSet<>();
                missingEvents.addAll(APIInvokeAfterHandlerImpl.requireEvents);
                Set<String> calledEvents = APIInvokeAfterHandlerImpl.callEvents;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Dismissing the dialog any other way leaves this screen open with no result set.
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handlerResult(Constants.StatusCode.EXIT_GAME, null);
                    }
                });
                builder.setTitle("API接入情况");
                String msg = "必接接口 ： \n " + APIInvokeAfterHandlerImpl.requireEvents.toString() + "\n-----------------\n 未接接口： \n";
                missingEvents.removeAll(calledEvents);
                msg = msg + missingEvents.toString();
                builder.setMessage(msg);
                builder.create().show();
            } else {
                handlerResult(Constants.StatusCode.EXIT_GAME, null);
            }
        } else if (id == mCancel.getId()) {
            handlerResult(Constants.StatusCode.CONTINUE_GAME, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as choosing to continue.
        handlerResult(Constants.StatusCode.CONTINUE_GAME, null);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources turn off the closing animation.
        overridePendingTransition(0, 0);
    }
}
