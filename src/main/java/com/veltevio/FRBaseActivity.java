/*
 * Hosts the Cocos2d-x game and ties device features to it through one static Handler. onCreate
 * stores the activity as the static context, starts the helpers, sets the resource folder name and
 * registers realInit for the NATIVE_LOADER_FINISH event. realInit then starts the native side,
 * builds sHandler, sets up push and removes an old resource folder. Activity results, the static
 * text-input calls, onResume and CropThread post messages to sHandler. Its cases show the text
 * panel or the push alert dialog, and run the photo flow: pick or snap, progress dialog,
 * one-second wait, crop, then notify CameraManager. sContext, sHandler, sCropUri, sCropDialog and
 * mTextInput are static state that these paths share.
 */
package com.veltevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.veltevio.jni.analyze.JHStatJNIWrapper;
import com.veltevio.jni.camera.CameraManager;
import com.veltevio.jni.exceptionhandler.JavaCrashHandler;
import com.veltevio.jni.exceptionhandler.NativeCrashHandler;
import com.veltevio.jni.notification.JPushManager;
import com.veltevio.jni.notification.NotificationInfoUtil;
import com.veltevio.jni.notification.PushNotificationCenter;
import com.veltevio.utils.Constants;
import com.veltevio.utils.LanguageHelper;
import com.veltevio.utils.MemoryInfoHelper;
import com.veltevio.utils.UtilsHelper;
import com.veltevio.view.textinput.TextInputPanel;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import joy.audio.JoyAudioLibJNIWrapper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxNotificationCenter;

@SuppressLint("HandlerLeak")
public class FRBaseActivity extends Cocos2dxActivity implements Constants {

	/**
	 * Set to this activity in onCreate; the handler builds dialogs and panels from it, and
	 * getStaticContext and getContext return it.
	 */
	protected static Context sContext;
	/**
	 * Stays null until realInit runs; it is bound to the looper of whichever thread calls
	 * initHandler.
	 */
	public static Handler sHandler;
	
	/**
	 * Uri that the crop step receives; an album result sets it to the picked image and a camera
	 * result sets it to null.
	 */
	private static Uri sCropUri = null;
	/**
	 * Made in initHelpers; it is shown when a pick or snap succeeds and dismissed when the crop
	 * starts and again when the crop returns.
	 */
	private static ProgressDialog sCropDialog = null;
	
	/**
	 * What-codes for sHandler messages; each of the six is a distinct value from 1 to 6.
	 */
	protected static final int MSG_SHOW_TEXT_INPUT = 1;
	protected static final int MSG_SHOW_JPUSH_DIALOG = 2;
	protected static final int MSG_PHOTO_ALBUM_CALLBACK = 3;
	protected static final int MSG_CAMERA_CALLBACK = 4;
	protected static final int MSG_CROP_CALLBACK = 5;
	protected static final int MSG_CROP_SHOULD_START = 6;
	
	private UtilsHelper mUtilsHelper;
	
	protected static TextInputPanel mTextInput;
	/**
	 * getAppName returns this default unless setAppName replaces it with a non-empty value.
	 */
	String appName = "\u6211\u6b32\u5c01\u4ed9";
	private AlertDialog alertDialog = null;
	/**
	 * Cleared in onStop when no process of this package is in the foreground; onResume sets it
	 * again and stops notifications only after such a clear.
	 */
	private boolean isAppForeground = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("guangyu", "requestCode = " + requestCode + " | data == null? " + (data == null));
		switch (requestCode) {
		case 998: {
			Message msg = new Message();
			msg.what = MSG_CAMERA_CALLBACK;
			msg.arg1 = resultCode;
			
			sHandler.sendMessage(msg);
		}
			break;
			
		case 997: {
			Message msg = new Message();
			msg.what = MSG_PHOTO_ALBUM_CALLBACK;
			msg.arg1 = resultCode;
			// With no result intent the Uri is null, and the handler still starts a crop with it.
			msg.obj = data == null ? null : data.getData();
			
			sHandler.sendMessage(msg);
		}
			break;
		
		case CameraManager.REQUEST_CROP: {
			sHandler.sendEmptyMessage(MSG_CROP_CALLBACK);
		}
			break;
		}
	}

	@Override
	public void realInit(){
		super.realInit();
		//初始化jni和调用
		mUtilsHelper.initNative();
		initHandler();
		initPush();
		checkOldFiles();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned before initHelpers so that anything reading getContext during setup sees this
		// activity.
		sContext = this;
		
		initHelpers();
		
		// Example: with agent suffix "x" and package "a.b" the name is "wyfx_x_a.b_res";
		// getAbsolutePathOnExternalStorage builds the same name.
		String path = String.format("wyfx_%s_%s_res",LanguageHelper.getNoPrefixString("game_agent_suffix"),getApplicationContext().getPackageName());
		Cocos2dxHelper.setResourceDirname(path);
		
		try {
			// realInit is found by its public name; if it were renamed or made non-public,
			// getMethod would throw, the trace would only be printed, and realInit would never
			// run.
			Method callbackMethod = FRBaseActivity.class.getMethod("realInit");
			Cocos2dxNotificationCenter.getInstance().addEventListener(this, "NATIVE_LOADER_FINISH", callbackMethod);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//如果有极光推送提醒，则弹出对话框
		String alert = NotificationInfoUtil.shareNotificationInfoUtil(sContext).getJPushAlert();
		// A non-empty stored alert shows once per resume until the user confirms it and it is
		// reset to "". Before realInit has made the handler it waits for a later resume.
		if(! alert.equals("") && sHandler != null){
			Message msg = new Message();
			msg.obj = alert;
			msg.what = MSG_SHOW_JPUSH_DIALOG;
			sHandler.sendMessage(msg);
		}

		if(!isAppForeground){
			isAppForeground = true;
			PushNotificationCenter.toStopNotification(sContext);
		}
		JHStatJNIWrapper.onResume(this);
	}

	@Override
	protected void onPause(){
		super.onPause();
		JHStatJNIWrapper.onPause(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Checks the importance of the whole process, not this activity, so switching to another
		// activity of the app counts as foreground.
		if(!this.isAppOnForeground()){
			isAppForeground = false;
			PushNotificationCenter.getInstance().switchToBackstage();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public boolean isAppOnForeground() {
		// Returns true only if a running process has the package's name and IMPORTANCE_FOREGROUND;
		// a null process list gives false.
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) &&
					appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	public static Context getStaticContext(){
		return sContext;
	}
	
	public static Context getContext(){
		return sContext;
	}
	
	private void initHelpers() {
		JoyAudioLibJNIWrapper.sharedInstance().initFromJava(this);
		MemoryInfoHelper.initFromJava(this);
		NativeCrashHandler.initFromJava(this);
		CameraManager.initFromJava(this);
		LanguageHelper.initFromJava(this);
		JavaCrashHandler.getInstance().init(this);

		mUtilsHelper = new UtilsHelper(this);
		
		// Created here so that every handler case can show or dismiss the same dialog.
		sCropDialog = new ProgressDialog(this);
	}

	
	private void initHandler() {
		sHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_SHOW_TEXT_INPUT: {
					// Each request builds a new panel and replaces mTextInput, which the static
					// close, set and get methods then act on.
					TextInputPanel.TextInputAttribute attr = (TextInputPanel.TextInputAttribute) msg.obj;
					mTextInput = new TextInputPanel(sContext, attr);

					mTextInput.show();
				}
					break;
				case MSG_SHOW_JPUSH_DIALOG:{
					AlertDialog.Builder aBuilder = new AlertDialog.Builder(sContext);
					// Cannot be cancelled, so only the confirm button closes it and clears the
					// stored alert, which stops onResume from showing it again.
					aBuilder.setCancelable(false);
					String jPushAlert = (String) msg.obj;
					aBuilder.setTitle(LanguageHelper.getString("hint")).setMessage(jPushAlert).setPositiveButton(LanguageHelper.getString("confirm"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NotificationInfoUtil.shareNotificationInfoUtil(sContext).setJPushAlert("");
							alertDialog.dismiss();
						}
					});

					alertDialog = aBuilder.create();
					alertDialog.show();
				}
					break;
					
				case MSG_PHOTO_ALBUM_CALLBACK: {
					// Any result other than RESULT_OK shows a toast with the code, for example
					// "(0)" for RESULT_CANCELED, and starts no crop.
					if (msg.arg1 == Activity.RESULT_OK) {
						sCropUri = (Uri) msg.obj;
						if (sCropUri != null) {
							Log.e("cocos2d-x debug", "Uri info:  = " + sCropUri);
						}
						
						sCropDialog.show();
						
						new CropThread().start();
					}
					else {
						UtilsHelper.makeToast(LanguageHelper.getString("camera_select_failed") + "(" +  msg.arg1 + ")", Toast.LENGTH_LONG);
					}
				}
					break;
					
				case MSG_CAMERA_CALLBACK: {
					if (msg.arg1 == Activity.RESULT_OK) {
						// A camera shot drops any Uri left from an earlier album pick.
						sCropUri = null;
						sCropDialog.show();
						
						new CropThread().start();
					}
					else {
						UtilsHelper.makeToast(LanguageHelper.getString("camera_snap_failed") + "(" +  msg.arg1 + ")", Toast.LENGTH_LONG);
					}
				}
					break;
					
				case MSG_CROP_CALLBACK: {
					// The crop message carries no result code, so CameraManager is notified
					// however the crop ended.
					sCropDialog.dismiss();
					
					Log.e("cocos2d-x debug", "handling MSG_CROP_CALLBACK");
					CameraManager.capturedNotify();
				}
					break;
				case MSG_CROP_SHOULD_START:{
					sCropDialog.dismiss();
					// Asks for a 512 by 512 crop of the stored Uri, or of null after a camera
					// shot.
					CameraManager.cropPicture(sCropUri, 512, 512);
				}
					break;
				}
			};
		};
	}
	
	/***
	 * 初始化推送
	 */
	public void initPush(){
		Cocos2dxHelper.setPushDelegate(PushNotificationCenter.getInstance());

		JPushManager.setJPushContext(sContext);
		JPushManager.initJPush();
	}
	
	/***
	 * 删除老的资源包
	 */
	public void checkOldFiles(){
		// Runs on its own thread so that deleting the old folder under Cocos2dxHelper's SD path
		// does not hold up realInit.
		Thread checkThread = new Thread(){
			public void run(){
				UtilsHelper.removeDirectory(Cocos2dxHelper.getSDPath()+"/FanrenRes");
			}
		};
		checkThread.start();
	}
	
	/**
	 * Waits 1000 ms and then posts MSG_CROP_SHOULD_START; if it is interrupted, no message is sent
	 * and the crop does not start.
	 */
	public class CropThread extends Thread {
		@Override
		public void run() {
			// 延时一秒后开始裁剪
			try {
				sleep(1000);
				sHandler.sendEmptyMessage(MSG_CROP_SHOULD_START);
			} catch (InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Can be called from any thread; it only packs the attributes and posts them, so the panel is
	 * built on the handler's thread.
	 */
	public static void showTextInput(final String text, final String hint,
			final int maxLen, final boolean multiline) {
		TextInputPanel.TextInputAttribute attr = new TextInputPanel.TextInputAttribute(text, hint, maxLen, multiline);

		Message msg = new Message();
		msg.what = MSG_SHOW_TEXT_INPUT;
		msg.obj = attr;
		sHandler.sendMessage(msg);
	}
	
	/**
	 * These act on the most recent panel and do nothing when none was ever shown;
	 * getTextInputReturnType returns 0 in that case.
	 */
	public static void closeTextInput() {
		if (mTextInput != null) {
			mTextInput.dismiss();
		}
	}
	
	public static void setTextInputReturnType(int type){
		if (mTextInput != null){
			mTextInput.setKeyBoardReturnType(type);
		}
	}
	
	public static int getTextInputReturnType(){
		if (mTextInput != null){
			return mTextInput.getKeyBoardReturnType();
		}
		
		return 0;
	}
	
	public static void setTextInputInputType(int type){
		if (mTextInput != null){
			mTextInput.setKeyBoardInputType(type);
		}
	}
	
	public String getSDPath() {
		// Uses the external storage root when it is mounted, otherwise the app's internal files
		// folder.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
		String sdPath = "";
		if(sdCardExist)   {                               
	           File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
	           sdPath = sdDir.toString();
	        } else {
	        	sdPath = sContext.getFilesDir().toString();
	        }
		return sdPath;
	}
	
	public void setAppName(String appName){
		this.appName = appName;
	}
	
	public String getAppName(){
		// A null or empty name falls back to a fixed default.
		return (appName !=null && !appName.isEmpty())?appName:"我欲封仙";
	}
	
	/**
	 * Builds "<sd path>/<resource name>/" and calls mkdirs on it; the path is returned whether or
	 * not mkdirs succeeds.
	 */
	public String getAbsolutePathOnExternalStorage(){
		String path = String.format("%s/%s/",
				getSDPath(), String.format("wyfx_%s_%s_res",LanguageHelper.getNoPrefixString("game_agent_suffix"),getApplicationContext().getPackageName()));
		File sdFilePath = new File(path);
		sdFilePath.mkdirs();
		return path;
	}
}
