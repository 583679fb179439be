/*
 * Singleton Handler that routes static calls to the loaded UserSystemBase adapter. load reads the
 * debug flag from the manifest, creates the adapter through UserSystemFactory and sets it up.
 * login, logout, openUserCenter, update, purchase and extraAPI post the action's ordinal with a
 * Bundle, and handleMessage calls the adapter when the message is handled. hasUserCenter,
 * getSupportPayType and getRealAgent call the adapter directly. load must run before any of these
 * reach the adapter.
 */
package com.veltevio.jni.usersystem;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONException;

public class UserSystemManager extends Handler implements UserSystemConfig {
	/**
	 * Created on the first sharedInstance call and bound to the looper of that caller's thread.
	 */
	private static UserSystemManager sManager = null;

	protected static Activity mActivity = null;
	protected static ProductInfo mProductInfo = null;
	protected static UserSystemBase mUserSystem = null;
	protected static USPayType mUSPayType = USPayType.kPayTypeDefault;

	static public UserSystemManager sharedInstance() {
		if (sManager == null)
			sManager = new UserSystemManager();
		return sManager;
	}

	public UserSystemBase getUserSystem () {
		return mUserSystem;
	}

	public void load(Activity activity) throws Exception{
		mActivity = activity;
		ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(
				                   mActivity.getPackageName(), 
				                   PackageManager.GET_META_DATA);
		// Bundle.getBoolean gives false when the "fanren-debug" key is absent.
		boolean isDebugMode = appInfo.metaData.getBoolean("fanren-debug");
		UserSystemBase.LogE("Loading usersystem on debugmode = " + isDebugMode);
		mUserSystem = UserSystemFactory.create();
		mUserSystem.setActivity(mActivity);
		mUserSystem.setDebugMode(isDebugMode);
		mUserSystem.initSDK();
	}

	protected static void invokeMainThreadMethod(USAction action,
			Bundle params) {
		// The ordinal goes in what and the parameters in obj; handleMessage maps the ordinal back
		// through USAction.values().
		Message msg = sharedInstance().obtainMessage();
		msg.what = action.ordinal();
		msg.obj = params;
		sharedInstance().sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		USAction action = USAction.values()[msg.what];

		Bundle content = (Bundle) msg.obj;
		// Exceptions thrown by the adapter are caught and printed here, so a failing action does
		// not escape handleMessage.
		try {
			switch (action) {
			case kActionLogin:
				mUserSystem.login();
				break;
			case kActionLogout:
				mUserSystem.logout();
				break;
			case kActionOpenUserCenter:
				mUserSystem.openUserCenter();
				break;
			case kActionUpdate:{
				String address = content.getString("updateaddress");
				mUserSystem.update(address);
			}
				break;
			case kActionPurchase:
				// Reads the static product and pay type set by purchase(); the Bundle sent with it
				// is empty.
				mUserSystem.purchase(mProductInfo, mUSPayType);
				break;
			case kActionExtraApi:{
				// These keys must match the ones extraAPI puts in the Bundle.
				int flag = content.getInt("key_extral_flag");
				String reserve = content.getString("key_extral_msg");
				mUserSystem.extraAPI(flag,reserve);
			}
				break;
			default:
				Log.e("Flamingo US Error", "unsupported method: " + action.name());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void login() {
		invokeMainThreadMethod(USAction.kActionLogin, null);
	}

	public static void logout() {
		invokeMainThreadMethod(USAction.kActionLogout, null);
	}

	public static boolean hasUserCenter() {
		// Returns false when no adapter has been loaded.
		return mUserSystem != null && mUserSystem.hasUserCenter();
	}

	public static void openUserCenter() {
		invokeMainThreadMethod(USAction.kActionOpenUserCenter, null);
	}

	public static void update(String updateAddress) {
		Bundle bundle = new Bundle();
		bundle.putString("updateaddress", updateAddress);

		invokeMainThreadMethod(USAction.kActionUpdate, bundle);
	}

	public static int[] getSupportPayType() {
		USPayType[] types = mUserSystem.getSupportPayType();
		
		// Fixed length of kPayTypeMaxCount's ordinal; for example, with length 4 and an adapter
		// returning types with ordinals 1 and 3 the result is [1, 3, -1, -1], and types beyond
		// that length are dropped.
		int[] intTypes = new int[USPayType.kPayTypeMaxCount.ordinal()];
		for(int i = 0; i < USPayType.kPayTypeMaxCount.ordinal(); ++i){
			if(types != null && i < types.length) 
				intTypes[i] = types[i].ordinal();
			else
				intTypes[i] = -1;
		}
		
		return intTypes;
	}

	public static void purchase(String productJson, int buyId) {
		try {
			// Bad product JSON posts nothing and instead reports kStatusFail with an error JSON to
			// the native callback.
			mProductInfo = ProductInfo.parse(productJson);
			mUSPayType = USPayType.values()[buyId];
			invokeMainThreadMethod(USAction.kActionPurchase, new Bundle());
		} catch (JSONException e) {
			e.printStackTrace();
			UserSystemCallback.getInstance().nativeCallback(
					USAction.kActionPurchase, 
					USStatusCode.kStatusFail, 
					"{\"error\":\"Product JSON Error!\"}");
		}
	}

	public static void extraAPI(int methodID, String reserve) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_extral_flag", methodID);
		bundle.putString("key_extral_msg", reserve);
		invokeMainThreadMethod(USAction.kActionExtraApi, bundle);
	}
	
	public static String getRealAgent() {
		// The adapter's agent, which is "18" unless the subclass overrides getAgent.
		return mUserSystem.getAgent();
	}
}
