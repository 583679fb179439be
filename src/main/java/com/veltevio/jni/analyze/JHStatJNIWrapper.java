/*
 * Static hooks for activity resume and pause, and for login and payment events, each with an
 * overload that adds a login or completion flag; every method body is empty, so the calls return
 * at once.
 */
package com.veltevio.jni.analyze;

import android.app.Activity;
import android.content.Context;

public class JHStatJNIWrapper extends BaseJNIWrapper {
	static final String TAG = "JHStatJNIWrapper";

	public static void init(Context app) {
	}

	public static void onResume(Activity act) {
	}
	
	public static void onPause(Activity act) {
	}

	public static void loginLog(String userId, String channelId) {
	}
	
	public static void loginLog(String userId, String channelId, boolean isLogin) {
	}
	
	public static void payLog(String orderId, int price, String proId, String type, String ruleId) {
	}
	
	public static void payLog(String orderId, int price, String proId, String type, String ruleId, boolean isComplete) {
	}	
}
