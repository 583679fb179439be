/*
 * Reports SDK events to the Facebook app-events logger. Create initialises the Facebook SDK if it
 * isn't already initialised and logs an activation event; pause and resume deactivate and activate
 * the app; login success logs a login event; pay success logs a purchase with its value and
 * product details. update switches on eventMessage.what and ignores any other code. Create, pause,
 * resume and login carry a Context in obj, while pay success carries a HashMap whose "context"
 * entry is the logger's Context.
 */
package com.velvonex.sdk.framework.business.observer;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class FacebookEventObserver implements IObserver {

    @Override
    public void update(IObservable observable, EventMessage eventMessage) {
        switch (eventMessage.what){
            case Constants.EventCode.ON_CREATE:
                onCreate(eventMessage);
                break;
            case Constants.EventCode.ON_PAUSE:
                onPause(eventMessage);
                break;
            case Constants.EventCode.ON_RESUME:
                onResume(eventMessage);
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
        Log.d("FacebookEventObserver invoke onCreate");
        Context context = (Context) eventMessage.obj;
        // The guard keeps a second ON_CREATE from initialising the SDK again, while the activation
        // event below is still logged on every ON_CREATE.
        if(!FacebookSdk.isInitialized()){
            FacebookSdk.sdkInitialize(context);
        }
        AppEventsLogger.newLogger(context).logEvent("fb_mobile_activate_app");
    }

    private void onPause(EventMessage eventMessage) {
        Log.d("FacebookEventObserver invoke onPause");
        Context context = (Context) eventMessage.obj;
        // Pause and resume form a pair: deactivateApp here and activateApp in onResume bracket
        // each foreground session.
        AppEventsLogger.deactivateApp(context);
    }

    private void onResume(EventMessage eventMessage) {
        Log.d("FacebookEventObserver invoke onResume");
        Context context = (Context) eventMessage.obj;
        AppEventsLogger.activateApp(context);
    }

    private void onLoginSuccess(EventMessage eventMessage) {
        Log.d("FacebookEventObserver invoke onLoginSuccess");
        Context context = (Context) eventMessage.obj;
        // The logger is built on the application context, so it does not keep a reference to the
        // Activity that sent the login.
        AppEventsLogger.newLogger(context.getApplicationContext()).logEvent("login_success");
    }

    private void onPaySuccess(EventMessage eventMessage) {
        Log.d("FacebookEventObserver invoke onPaySuccess");
        Map<String, Object> payInfo = (HashMap) eventMessage.obj;
        AppEventsLogger logger = AppEventsLogger.newLogger((Context) payInfo.get("context"));
        Bundle bundle = new Bundle();
        // Each purchase is counted as a single item, whatever the product is.
        bundle.putInt("fb_num_items", 1);
        bundle.putString("fb_content_type", (String) payInfo.get("product_name"));
        bundle.putString("fb_content_id", (String) payInfo.get("product_id"));
        bundle.putString("fb_currency", (String) payInfo.get("currency_code"));
        // The value is the amount in hundredths converted to a decimal, e.g. 499 becomes 4.99, and
        // the currency travels in the bundle under fb_currency.
        logger.logEvent("fb_mobile_purchase", (Integer) payInfo.get("amount") / 100.0, bundle);
    }
}
