/*
 * Game-facing entry point that implements ISDKInterfaces and forwards calls to account, payment,
 * exit, social and observer components. newInstance builds one real object and wraps it with
 * ProxyFactory, using a handler list that holds an APIInvokeAfterHandlerImpl. It hands out that
 * proxy, so each interface call passes through the handler. init must succeed before most calls do
 * anything: it stores the game context, requests permissions, and creates the SdkInfo and
 * DeviceInfo singletons, and isSDKInit checks all three fields. Lifecycle callbacks become
 * EventMessage notifications to ObserverManager, and activity results are routed by request code.
 */
package com.velvonex.sdk.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.action.AccountAction;
import com.velvonex.sdk.framework.business.action.ExitAction;
import com.velvonex.sdk.framework.business.action.PayAction;
import com.velvonex.sdk.framework.business.aop.AbstractHandler;
import com.velvonex.sdk.framework.business.aop.ProxyFactory;
import com.velvonex.sdk.framework.business.evenlog.APIInvokeAfterHandlerImpl;
import com.velvonex.sdk.framework.business.facebook.FacebookSocialAction;
import com.velvonex.sdk.framework.business.observer.EventMessage;
import com.velvonex.sdk.framework.business.observer.ObserverManager;
import com.velvonex.sdk.framework.business.pay.GooglePlayPay;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class VelvonexSDK implements ISDKInterfaces {

    /**
     * Holds the proxy, not the VelvonexSDK object itself.
     */
    private static ISDKInterfaces instance;

    private Context mGameContext;
    private SdkInfo mSdkInfo;
    private DeviceInfo mDeviceInfo;
    /**
     * Static so that onDestroy can read the handler's event sets. It is created together with the
     * proxy in newInstance.
     */
    private static APIInvokeAfterHandlerImpl apiInvokeAfterHandler;
    private static ArrayList<AbstractHandler> invocationHandlers;

    private VelvonexSDK() {
    }

    public static ISDKInterfaces newInstance() {
        if (instance == null) {
            apiInvokeAfterHandler = new APIInvokeAfterHandlerImpl();
            invocationHandlers = new ArrayList<>();
            invocationHandlers.add(apiInvokeAfterHandler);
            VelvonexSDK realInstance = new VelvonexSDK();
            // Only the proxy is kept; realInstance is not stored anywhere else, so later calls all
            // go through the handler list.
            instance = (ISDKInterfaces) ProxyFactory.getProxy(realInstance, invocationHandlers);
        }
        return instance;
    }

    private boolean isSDKInit() {
        // All three fields are set together in init, so this stays false until init has run with a
        // non-null context.
        return mGameContext != null && mSdkInfo != null && mDeviceInfo != null;
    }

    @Override
    public void init(Context context, ApiCallBack<InitResult> callBack) {
        // The context is checked before the callback, so a null context is reported through the
        // callback with INIT_FAIL.
        if (context == null) {
            Log.e("VelvonexSDK init fail,context can not be null");
            callBack.onFinished(Constants.StatusCode.INIT_FAIL,
                    new InitResult("VelvonexSDK init fail,context can not be null"));
            return;
        }
        if (callBack == null) {
            Log.e("VelvonexSDK init fail,ApiCallBack can not be null");
            return;
        }
        // Init runs until it has succeeded once. A repeated call only takes the game's current
        // (possibly recreated) activity and reports success with code 100.
        if (!isSDKInit()) {
            Log.d("VelvonexSDK init");
            mGameContext = context;
            // The permission request is asynchronous. DeviceInfo readings made right after init
            // may still see permissions as denied and return placeholders.
            requestSelfPermission(context, new String[]{android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECEIVE_SMS});
            mSdkInfo = SdkInfo.newInstance(mGameContext);
            mDeviceInfo = DeviceInfo.newInstance(mGameContext);
            // 初始化debug模式
            Constants.DEBUG = mSdkInfo.getDebugModel();
            Log.d("VelvonexSDK Constants.DEBUG = " + Constants.DEBUG);
            callBack.onFinished(Constants.StatusCode.INIT_SUCCESS, new InitResult("VelvonexSDK init success"));
            Log.d("VelvonexSDK init success");
        } else {
            Log.d("VelvonexSDK had init");
            // Later actions use the replaced context, but SdkInfo and DeviceInfo keep the context
            // they were created with.
            mGameContext = context;
            callBack.onFinished(Constants.StatusCode.INIT_SUCCESS, new InitResult("VelvonexSDK had init"));
        }
    }

    private void requestSelfPermission(Context context, String[] permissions) {
        // Uses request code 1. The cast requires the context to be an Activity; any other Context
        // throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, permissions, 1);
    }

    @Override
    public void onCreate(Bundle bundle) {
        EventMessage message = new EventMessage();
        message.what = Constants.EventCode.ON_CREATE;
        // Carries the context stored by init; before init it is null.
        message.obj = mGameContext;
        ObserverManager.newInstance().notifyObservers(message);
        //FB邀请码对接
        FacebookSocialAction.newInstance(mGameContext).getTargetUrlFromInboundIntent();
    }

    @Override
    public void onPause() {
        ObserverManager.newInstance().notifyObservers(new EventMessage(Constants.EventCode.ON_PAUSE, mGameContext));
    }

    @Override
    public void onResume() {
        ObserverManager.newInstance().notifyObservers(new EventMessage(Constants.EventCode.ON_RESUME, mGameContext));
    }

    @Override
    public void onDestroy() {
        // Runs only in debug mode. It shows the required API set and, below it, the required APIs
        // that were never called.
        if (Constants.DEBUG) {
            Set<String> requireEvents = new HashSet<>();
            // Copies the static set so that removeAll below leaves the handler's own requireEvents
            // unchanged.
            requireEvents.addAll(APIInvokeAfterHandlerImpl.requireEvents);
            Set<String> callEvents = APIInvokeAfterHandlerImpl.callEvents;
            AlertDialog.Builder builder = new AlertDialog.Builder(mGameContext);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setTitle("API接入情况");
            String message = "";
            message += "必接接口 ： \n ";
            message += APIInvokeAfterHandlerImpl.requireEvents.toString();
            message += "\n-----------------\n 未接接口：";
            message += "\n";
            // Leaves the events that are required but absent from callEvents. For example,
            // required {login, pay} with called {login} lists [pay].
            requireEvents.removeAll(callEvents);
            message += requireEvents.toString();
            builder.setMessage(message);
            builder.create().show();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("VelvonexSDK onActivityResult, requestCode is " + requestCode);
        // Branches are checked in order and the first match takes the result. Both the pay code
        // and the GooglePlayPay code are sent to PayAction.
        if (requestCode == FacebookSocialAction.FACEBOOK_SOCIAL_REQUEST_CODE) {
            Log.d("VelvonexSDK FacebookSocialAction onActivityResult");
            FacebookSocialAction.newInstance(mGameContext).getCallbackManager().onActivityResult(
                    requestCode, resultCode, data);
        } else if (requestCode == AccountAction.ACCOUNT_REQUEST_CODE) {
            AccountAction.newInstance(mGameContext).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == PayAction.PAY_REQUEST_CODE) {
            PayAction.newInstance(mGameContext).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == GooglePlayPay.REQUEST_CODE) {
            PayAction.newInstance(mGameContext).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == ExitAction.EXIT_REQUEST_CODE) {
            ExitAction.newInstance(mGameContext).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getAppId() {
        // mSdkInfo is set only by init, so these delegating getters need init to have run first.
        return mSdkInfo.getAppId();
    }

    @Override
    public String getPaySign() {
        return mSdkInfo.getPaySign();
    }

    @Override
    public String getChannelId() {
        return mSdkInfo.getChannelId();
    }

    @Override
    public String getAppsFlyerKey() {
        return mSdkInfo.getAppsFlyerKey();
    }

    @Override
    public boolean getDebugModel() {
        // Returns the runtime flag instead of re-reading the manifest, so it reflects init and any
        // later setDebugModel.
        return Constants.DEBUG;
    }

    @Override
    public void setDebugModel(boolean isDebug) {
        Constants.DEBUG = isDebug;
    }

    @Override
    public void login(ApiCallBack<LoginResult> callBack) {
        if (callBack == null) {
            // A null callback throws here, unlike init, which logs and returns.
            throw new RuntimeException("ApiCallBack can not be null.");
        }
        if (isSDKInit()) {
            Log.d("VelvonexSDK login");
            AccountAction.newInstance(mGameContext).invokeLoginUI(callBack);
        } else {
            Log.e("VelvonexSDK not init yet");
            callBack.onFinished(Constants.StatusCode.LOGIN_FAIL,
                    new LoginResult(new UserInfo(), "sdk not init yet"));
        }
    }

    @Override
    public void exit(ApiCallBack<ExitResult> callBack) {
        if (callBack == null) {
            throw new RuntimeException("ApiCallBack can not be null.");
        }
        // Has no init check, unlike login and pay. It passes whatever context is current, which is
        // null before init.
        ExitAction.newInstance(mGameContext).invokeExitUI(callBack);
    }

    @Override
    public void pay(Bundle data, ApiCallBack<PayResult> callBack) {
        if (callBack == null) {
            throw new RuntimeException("ApiCallBack can not be null.");
        }
        if (isSDKInit()) {
            // Logs the whole payment bundle.
            Log.d("VelvonexSDK pay params = " + data);
            PayAction.newInstance(mGameContext).invokePayUI(data, callBack);
        } else {
            Log.e("VelvonexSDK not init yet");
            callBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), "sdk not init yet"));
        }
    }

    @Override
    public void uploadUserData(Bundle gameRoleInfo) {
        if (isSDKInit()) {
            // Bundle.getInt gives 0 when "action" is absent, so such a bundle matches a case only
            // if an event code equals 0.
            int action = gameRoleInfo.getInt("action");
            switch (action) {
                case Constants.EventCode.ON_ENTER_SERVER:
                    EventMessage message = new EventMessage();
                    message.what = Constants.EventCode.ON_ENTER_SERVER;
                    // The enter-server message carries the full bundle, while the role-create
                    // message below carries no payload.
                    message.obj = gameRoleInfo;
                    ObserverManager.newInstance().notifyObservers(message);
                    break;
                case Constants.EventCode.ON_ROLE_CREATE:
                    EventMessage msg = new EventMessage();
                    msg.what = Constants.EventCode.ON_ROLE_CREATE;
                    ObserverManager.newInstance().notifyObservers(msg);
                    break;
                default:
                    break;
            }
        } else {
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void facebookInvite(String appLinkUrl, String previewImageUrl) {
        // Before init the request is only logged.
        if (isSDKInit()) {
            Log.d("VelvonexSDK facebookInvite, the appLinkUrl is "
                    + appLinkUrl + " and the previewImageUrl is " + previewImageUrl);
            FacebookSocialAction.newInstance(mGameContext).invite(appLinkUrl, previewImageUrl);
        } else {
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void facebookShare(String contentTitle, String contentUrl, String contentDesc, String imageUrl, ApiCallBack<FacebookResult> callBack) {
        if (isSDKInit()) {
            Log.d("VelvonexSDK facebookShare, the contentTitle is " + contentTitle);
            Log.d("VelvonexSDK facebookShare, the contentUrl is " + contentUrl);
            Log.d("VelvonexSDK facebookShare, the contentDesc is " + contentDesc);
            Log.d("VelvonexSDK facebookShare, the imageUrl is " + imageUrl);
            FacebookSocialAction.newInstance(mGameContext).share(contentTitle, contentUrl, contentDesc, imageUrl,
                    callBack);
        } else {
            // No callback is fired on this path, so before init the caller never receives a
            // result.
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void getInvitableFriends(ApiCallBack<FacebookResult> callBack) {
        if (isSDKInit()) {
            FacebookSocialAction.newInstance(mGameContext).getInvitableFriends(callBack);
        } else {
            // As with sharing, the callback is not called when the SDK is not initialized.
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void inviteFriend(String title, String message, ArrayList<String> to, ApiCallBack<FacebookResult> callBack) {
        if (isSDKInit()) {
            FacebookSocialAction.newInstance(mGameContext).inviteFriend(title, message, to, callBack);
        } else {
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void getIPAddress() {
        if (isSDKInit()) {
            // Before init only an error is logged.
            StringUtil.getIPAddress(mGameContext);
        } else {
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public int getUserType() {
        // -1 is returned when the SDK is not initialized.
        int userType = -1;
        if (isSDKInit()) {
            userType = AccountAction.newInstance(mGameContext).getUserType();
        }
        return userType;
    }


}
