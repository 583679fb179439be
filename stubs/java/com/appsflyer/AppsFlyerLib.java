// Stand-in for the AppsFlyer SDK's AppsFlyerLib (the real one is not served here).
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * There is no AppsFlyer server: each call is kept in events (one readable line each, e.g.
 * "trackEvent af_purchase {af_content_id=p1, af_revenue=0.99}") and printed.
 */
public class AppsFlyerLib {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    private static void record(String event) {
        events.add(event);
        System.out.println("[AppsFlyer] " + event);
    }

    public void setCustomerUserId(String id) {
        record("setCustomerUserId " + id);
    }

    public void startTracking(Application application, String devKey) {
        record("startTracking " + devKey);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        record("trackEvent " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }
}
