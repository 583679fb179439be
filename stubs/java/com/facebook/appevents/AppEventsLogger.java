// Stand-in for the Facebook SDK's AppEventsLogger (the real one is not served here).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Each call is kept in {@link #events} as one line, e.g. "logEvent login_success",
 * "logEvent fb_mobile_purchase 12.99 {fb_content_id=p1, fb_num_items=1}" (keys sorted),
 * "activateApp com.example", "deactivateApp com.example", and printed to System.out with the
 * prefix "[AppEventsLogger] ".
 */
public class AppEventsLogger {

    public static final List<String> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        record("activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context) {
        record("deactivateApp " + context.getPackageName());
    }

    public void logEvent(String eventName) {
        record("logEvent " + eventName);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        StringBuilder params = new StringBuilder("{");
        if (parameters != null) {
            for (String key : new TreeSet<>(parameters.keySet())) {
                if (params.length() > 1) {
                    params.append(", ");
                }
                params.append(key).append('=').append(parameters.get(key));
            }
        }
        params.append('}');
        record("logEvent " + eventName + " " + valueToSum + " " + params);
    }

    private static void record(String line) {
        synchronized (events) {
            events.add(line);
        }
        System.out.println("[AppEventsLogger] " + line);
    }
}
