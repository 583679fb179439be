// Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not served here).
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * The engine's activity without rendering: it gives key events to the application delegate first
 * and tells the delegate before it is destroyed.
 */
public class Cocos2dxActivity extends Activity {
    /**
     * Whether the game stays drawn while paused (no rendering here, so nothing reads it).
     */
    protected boolean onPauseVisible = false;

    /**
     * The engine's own start once the native loader has finished; nothing to start without
     * rendering.
     */
    public void realInit() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Cocos2dxBaseAppInterface delegate = Cocos2dxHelper.getAppDelegate();
        if (delegate != null && delegate.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Cocos2dxBaseAppInterface delegate = Cocos2dxHelper.getAppDelegate();
        if (delegate != null && delegate.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        Cocos2dxBaseAppInterface delegate = Cocos2dxHelper.getAppDelegate();
        if (delegate != null) {
            delegate.beforeDestroy();
        }
        super.onDestroy();
    }
}
