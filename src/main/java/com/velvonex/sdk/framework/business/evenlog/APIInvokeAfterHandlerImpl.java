/*
 * Records the name of each method reported to handleAfter in a shared static set and logs it with
 * the target object's class. The constructor fills a second static set with a fixed list of API
 * and lifecycle method names.
 */
package com.velvonex.sdk.framework.business.evenlog;

import com.velvonex.sdk.utils.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class APIInvokeAfterHandlerImpl extends APIInvokeAfterHandler {

    /**
     * Static, so every instance shares it and each construction re-adds the same names; duplicates
     * such as the repeated "exit" are stored once.
     */
    public static final Set<String> requireEvents = new HashSet<>();
    public static final Set<String> callEvents = new HashSet<>();

    public APIInvokeAfterHandlerImpl() {
        requireEvents.add("init");
        requireEvents.add("login");
        requireEvents.add("pay");
        requireEvents.add("exit");
        requireEvents.add("uploadUserData");
        requireEvents.add("exit");
        requireEvents.add("onCreate");
        requireEvents.add("onPause");
        requireEvents.add("onStart");
        requireEvents.add("onResume");
        requireEvents.add("onDestroy");
        requireEvents.add("onStop");
        requireEvents.add("onActivityResult");
    }

    @Override
    public void handleAfter(Object proxy, Method method, Object[] args) {
        Log.e("getTargetObject() = " + getTargetObject().getClass().getSimpleName() + ", method = " + method.getName());
        // Holds distinct names only, and nothing here ever clears it.
        callEvents.add(method.getName());
        Log.e("callEvents = " + callEvents.toString());
    }
}
