/*
 * Reports SDK events to AppsFlyer: ON_CREATE sets the device UUID as the customer user ID and
 * starts tracking with the app's AppsFlyer key, login success logs "af_login", and pay success
 * logs "af_purchase" with revenue and product fields. update switches on eventMessage.what and
 * ignores any other code. The payload in obj depends on the code: a Context for create and login,
 * and a HashMap for pay success whose "context" entry supplies the Context.
 */
package com.velvonex.sdk.framework.business.observer;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerObserver implements IObserver {

    @Override
    public void update(IObservable observable, EventMessage eventMessage) {
        switch (eventMessage.what){
            case Constants.EventCode.ON_CREATE:
                onCreate(eventMessage);
                break;
            case Constants.EventCode.ON_LOGIN_SUCCESS:
                onLoginSuccess(eventMessage);
                break;
            case Constants.EventCode.ON_PAY_SUCCESS:
                onPaySuccess(eventMessage);
                break;
        }
    }

    private void onCreate(EventMessage eventMessage) {
        Log.d("AppsFlyerObserver invoke onCreate");

        Context context = (Context) eventMessage.obj;
        // The customer user ID is the device UUID from DeviceInfo, so the same device reports
        // under one ID across logins.
        AppsFlyerLib.getInstance().setCustomerUserId(DeviceInfo.newInstance(context).getDeviceUUID());
        // startTracking takes an Application, so the application context is cast rather than the
        // Context that was passed in, which may be an Activity.
        AppsFlyerLib.getInstance().startTracking((Application)context.getApplicationContext(),
                SdkInfo.newInstance(context).getAppsFlyerKey());
    }

    private void onLoginSuccess(EventMessage eventMessage) {
        Log.d("AppsFlyerObserver invoke onLoginSuccess");
        Context context = (Context) eventMessage.obj;
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), "af_login"
                , null);
    }

    private void onPaySuccess(EventMessage eventMessage) {
        Log.d("AppsFlyerObserver invoke onPaySuccess");
        Map<String, Object> payInfo = (HashMap) eventMessage.obj;
        Map<String, Object> eventValue = new HashMap<>();
        Context context = (Context) payInfo.get("context");
        // Amounts arrive in hundredths and are turned into a decimal revenue, e.g. 1999 becomes
        // 19.99; the value must be an Integer, because any other boxed type fails the cast.
        eventValue.put("af_revenue", (Integer)payInfo.get("amount")/100.0);
        eventValue.put("af_content_type", payInfo.get("product_name"));
        eventValue.put("af_content_id", payInfo.get("product_id"));
        eventValue.put("af_currency", payInfo.get("currency_code"));
        AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(),
                "af_purchase", eventValue);
    }
}
