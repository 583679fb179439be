/*
 * Shows the exit screen and reports the player's choice to the game. invokeExitUI saves the
 * callback and starts ExitActivity for a result with EXIT_REQUEST_CODE. The host forwards
 * onActivityResult, so the status code from that screen reaches the saved callback. One shared
 * instance keeps the latest game Context in a static field, which newInstance sets.
 */
package com.velvonex.sdk.framework.business.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.ui.account.ExitActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

public class ExitAction {
    public static final int EXIT_REQUEST_CODE = 1002;
    private static Context mGameContext;
    private static ExitAction mInstance;
    private ApiCallBack<ExitResult> mExitCallBack;

    private ExitAction(){
    }
    public Context getGameContext() {
        return mGameContext;
    }

    /**
     * Each call stores the game Context, so a recreated game activity replaces the old one.
     */
    public static ExitAction newInstance(Context gameContext){
        if (mInstance == null){
            mInstance = new ExitAction();
        }
        mGameContext = gameContext;
        return mInstance;
    }
    public static ExitAction getInstance(){

        return mInstance;
    }
    private void handlerResult(int statusCode,ExitResult data) {
        // The data is always a new ExitResult with no fields set, so only the status code carries
        // the choice.
        mExitCallBack.onFinished(statusCode,data);
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d("ExitAction onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // A cancelled screen or a null Intent is dropped without calling the callback.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // If the screen sent no status_code, the status defaults to CONTINUE_GAME.
            int statusCode = data.getIntExtra("status_code",Constants.StatusCode.CONTINUE_GAME);
            ExitResult exitResult = new ExitResult();
            handlerResult(statusCode,exitResult);
        }
    }
    public void invokeExitUI(ApiCallBack<ExitResult> exitCallBack) {
        this.mExitCallBack = exitCallBack;
        Intent intent = new Intent();
        intent.putExtra("action_params", new Bundle());
        intent.setClass(mGameContext, ExitActivity.class);
        ((Activity) mGameContext).startActivityForResult(intent, EXIT_REQUEST_CODE);
        ((Activity)mGameContext).overridePendingTransition(0, 0);
    }
}
