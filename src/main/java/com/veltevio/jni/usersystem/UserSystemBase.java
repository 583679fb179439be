/*
 * Base for user-system SDK adapters: it holds the activity and a static debug flag and leaves
 * SDK-specific work abstract. It supplies default behaviour for the rest: a network check on
 * login, updates through UpdateManager, an extraAPI that ignores every id, agent "18", logging
 * helpers, a success pay JSON and game end through Cocos2dxHelper.nativeEnd.
 */
package com.veltevio.jni.usersystem;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.veltevio.download.UpdateManager;
import com.veltevio.utils.LanguageHelper;
import com.veltevio.utils.UtilsHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserSystemBase implements UserSystemInterface, UserSystemConfig{
	protected Activity mActivity = null;
	/**
	 * Static, so one setDebugMode call controls LogD for every adapter.
	 */
	protected static boolean isDebugMode = false;
	
	@Override
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		UserSystemBase.isDebugMode = debugMode;
	}
	
	@Override
	public abstract void initSDK();

	@Override
	public void login() {
		// Only shows a toast when the network is down; subclasses that override login decide
		// whether to call this check.
		if(!UtilsHelper.isNetworkAvailable()){
            Toast.makeText(this.mActivity, LanguageHelper.getString("login_no_network"), 
                           Toast.LENGTH_LONG).show();
        }
	}
	
	@Override
	public abstract void logout();

	@Override
	public abstract boolean hasUserCenter();
	
	@Override
	public abstract void openUserCenter();

	@Override
	public void update(String updateAddress){
		UpdateManager.getInstance(mActivity).startUpdate(updateAddress);
	}

	@Override
	public abstract USPayType[] getSupportPayType();
	
	@Override
	public abstract void purchase(ProductInfo product, USPayType type);

	@Override
	public void extraAPI(int api, String reserve) {
		switch(api){
		default:
			break;
		}
	}
	
	public String getAgent() {
		// UserSystemManager.getRealAgent returns this value unless a subclass overrides it.
		return "18";
	}

	public static void LogD(String message){
		// Debug messages are logged at warning level and only in debug mode; LogE always logs.
		if(isDebugMode){
			Log.w("Flamingo US Debug", message);
		}
	}
	
	public static void LogE(String message){
		Log.e("Flamingo US Error", message);
	}
	
	public static JSONObject getDefaultPayJson() throws JSONException{
		// Returns an object holding "result" mapped to USPayResult.SUCCESS.
		JSONObject result = new JSONObject();
		result.put("result", USPayResult.SUCCESS);
		return result;
	}

	@Override
	public void gameEnd() {
		Cocos2dxHelper.nativeEnd();
	}
}
