package com.ellevo.wyfx.jt;

import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.veltevio.jni.usersystem.UserSystemManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program under Robolectric (README: `mvn -B -ntp test -Dtest=Start`): the stand-in
 * server runs, FanRen is launched with each permission granted as a user would, the engine
 * stand-in finishes loading, and the game asks for login at its title screen. Each screen's
 * content is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        GameRun.begin();
        // Android log output goes to the console from here on, so the logs of the launch and of
        // the login screen print alongside the screen descriptions.
        ShadowLog.stream = System.out;
        FanRen game = GameRun.launchGranted();
        System.out.println(GameRun.describe(game));
        // The login is asked for through the game's user system, so the index screen opens as a
        // child of the game once the looper idles.
        UserSystemManager.login();
        GameRun.idle();
        AccountIndexActivity login = GameRun.child(game, AccountIndexActivity.class);
        System.out.println(GameRun.describe(login));
    }
}
