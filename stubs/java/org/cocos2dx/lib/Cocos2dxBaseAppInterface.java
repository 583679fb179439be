// Stand-in for the Cocos2d-x engine's Cocos2dxBaseAppInterface (the engine is not served here).
package org.cocos2dx.lib;

import android.view.KeyEvent;

/**
 * The application's side of the engine: it gets the key events first (true: taken) and is told
 * before the engine's activity is destroyed.
 */
public interface Cocos2dxBaseAppInterface {
    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    void beforeDestroy();
}
