/*
 * Robolectric tests of the game activity's start-up: the order of the runtime permission requests,
 * the SDK and analytics set-up that follows, the native context and push hooks, and that a
 * purchase started after a recreate uses the new activity. GameRun.requested records each request
 * as its code and permission, which is how the order and the absence of requests are checked.
 */
package com.ellevo.wyfx.jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Environment;

import com.appsflyer.AppsFlyerLib;
import com.ijunhai.sdk.datum.DatumInterface;
import com.veltevio.FRBaseActivity;
import com.veltevio.jni.notification.PushNotificationCenter;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.veltevio.jni.usersystem.implement.UserSystem;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.server.SdkServer;

/** FanRen's launch, from the launcher through the permission chain to realInit, and again when recreated. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        GameRun.begin();
    }

    @Test
    public void launchAsksEachPermissionInKeyOrderThenLoadsTheGame() {
        // A FanrenRes folder on mounted external storage is created first; the wait near the end
        // expects it to be removed after launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File oldResources = new File(Environment.getExternalStorageDirectory(), "FanrenRes/old.pak");
        assertTrue(oldResources.getParentFile().mkdirs());
        FanRen game = GameRun.launchGranted();

        // Request codes 90000 to 90004 are not asked in numeric order, so the list fixes the exact
        // sequence.
        assertEquals(Arrays.asList(
                "90000:" + Manifest.permission.CAMERA,
                "90003:" + Manifest.permission.READ_EXTERNAL_STORAGE,
                "90002:" + Manifest.permission.READ_PHONE_STATE,
                "90001:" + Manifest.permission.RECORD_AUDIO,
                "90004:" + Manifest.permission.WRITE_EXTERNAL_STORAGE),
                GameRun.requested.subList(0, 5));
        assertTrue(UserSystemManager.sharedInstance().getUserSystem() instanceof UserSystem);
        assertTrue(ShadowLog.getLogsForTag("cocos2d-x debug(java)").stream()
                .anyMatch(l -> l.msg.equals("sdk初始化成功")));
        assertTrue(AppsFlyerLib.events.contains("startTracking appsflyer-key"));
        assertTrue(DatumInterface.events.contains("init com.ellevo.wyfx.jt"));
        // realInit: the native side got its context, the handler and push are set up
        assertTrue(GameRun.out.indexOf("[native] UtilsHelper.nativeSetContext") >= 0);
        assertNotNull(FRBaseActivity.sHandler);
        assertSame(PushNotificationCenter.getInstance(), Cocos2dxHelper.getPushDelegate());
        // The removal can finish after launch returns, so the test waits for it.
        GameRun.idleUntil(() -> !oldResources.getParentFile().exists());
        assertFalse(game.isFinishing());
    }

    @Test
    public void alreadyGrantedPermissionsGoStraightToTheGame() {
        // All five permissions are granted before launch: no request with a 9000 code is recorded,
        // and the game still loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GameRun.launchGranted();

        assertFalse(GameRun.requested.stream().anyMatch(r -> r.startsWith("9000")));
        assertTrue(UserSystemManager.sharedInstance().getUserSystem() instanceof UserSystem);
        assertTrue(GameRun.out.indexOf("[native] UtilsHelper.nativeSetContext") >= 0);
    }

    @Test
    public void aRecreatedGameActivityIsTheOneTheSdkWorksOn() {
        String product = GameRun.product("gem60", 499);
        ActivityController<FanRen> run = GameRun.launch();
        // With web pay on, a purchase shows a dialog that closes by itself, as the waits below
        // show.
        SdkServer.setWebPay(true);
        UserSystemManager.purchase(product, 0);
        GameRun.idle();
        Dialog first = ShadowDialog.getLatestDialog();
        // The first purchase has to finish before the activity is recreated.
        GameRun.idleUntil(() -> !first.isShowing());
        // recreate destroys the activity and returns a new instance, and the second purchase has
        // to use that instance.
        FanRen game = run.recreate().get();
        UserSystemManager.purchase(product, 0);
        GameRun.idle();
        // the pay's progress dialog shows on the game activity that is there now
        Dialog loading = ShadowDialog.getLatestDialog();
        // The dialog's context wraps the activity, so its base context is compared with the new
        // instance.
        assertSame(game, ((ContextWrapper) loading.getContext()).getBaseContext());
        GameRun.idleUntil(() -> !loading.isShowing());
    }
}
