// Stand-in for the Cocos2d-x engine's Cocos2dxNotificationCenter (the engine is not served here).
package org.cocos2dx.lib;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Java-side events of the engine: listeners register a target and a no-argument method for an
 * event name; dispatchEvent calls them in order on the calling thread. A listener whose target is
 * a destroyed activity is dropped instead of called.
 */
public class Cocos2dxNotificationCenter {
    private static Cocos2dxNotificationCenter sInstance = null;

    private static class Listener {
        final Object target;
        final String event;
        final Method method;

        Listener(Object target, String event, Method method) {
            this.target = target;
            this.event = event;
            this.method = method;
        }
    }

    private final List<Listener> mListeners = new ArrayList<Listener>();

    public static synchronized Cocos2dxNotificationCenter getInstance() {
        if (sInstance == null) {
            sInstance = new Cocos2dxNotificationCenter();
        }
        return sInstance;
    }

    public synchronized void addEventListener(Object target, String event, Method method) {
        mListeners.add(new Listener(target, event, method));
    }

    public void dispatchEvent(String event) {
        List<Listener> called = new ArrayList<Listener>();
        synchronized (this) {
            Iterator<Listener> it = mListeners.iterator();
            while (it.hasNext()) {
                Listener listener = it.next();
                if (listener.target instanceof Activity && ((Activity) listener.target).isDestroyed()) {
                    it.remove();
                } else if (listener.event.equals(event)) {
                    called.add(listener);
                }
            }
        }
        for (Listener listener : called) {
            try {
                listener.method.invoke(listener.target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
