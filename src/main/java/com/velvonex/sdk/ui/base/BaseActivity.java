package com.velvonex.sdk.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.iapi.common.IDialog;

public abstract class BaseActivity extends Activity implements IDialog{
    protected static final String ACTION_PARAMS = "action_params";

    public abstract void initVariable();
    public abstract void initView();
    public abstract void initListener();
    /**
     * By default this does nothing, so results are dropped unless a subclass overrides it.
     */
    public <T> void handlerResult(int status, T object){
        //返回结果
    }
    @Override
    public void showMyDialog(String msg) {

    }
    @Override
    public void showMyDialog(int id) {

    }

    @Override
    public void hideMyDialog() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    // Starts the target from the game's activity so the result goes back to it, then closes this one
    public void startActivity(Class tClass,Bundle bundle){
        // The game context must be an Activity, because it is cast to one to start the target for
        // a result with request code AccountAction.ACCOUNT_REQUEST_CODE.
        Context context = AccountAction.getInstance().getGameContext();
        Intent intent = new Intent();
        intent.setClass( context,tClass );
        // Subclasses read the caller's bundle back under ACTION_PARAMS; a null bundle is stored as
        // a null extra.
        intent.putExtra(ACTION_PARAMS,bundle);
        ((Activity) context).startActivityForResult( intent,AccountAction.ACCOUNT_REQUEST_CODE );
        finish();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
