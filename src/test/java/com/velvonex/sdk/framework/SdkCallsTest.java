/*
 * Covers the SDK's small getters, the debug flag, the IP lookup, the install-referrer receiver,
 * and APIInvokeAfterHandlerImpl, which records each SDK call that completes. Values come from the
 * application's manifest metadata; the second test edits that metadata before launch. The recorded
 * calls are kept in a set, so a repeated call counts once, and a call that throws is not recorded.
 * After the first test destroys the activity, a report dialog lists the required calls that were
 * never made.
 */
package com.velvonex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.framework.business.evenlog.APIInvokeAfterHandlerImpl;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The SDK's small calls, the API-call tracking proxy and the install-referrer receiver. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    private ISDKInterfaces sdk;
    private Application app;

    @Before
    public void setUp() {
        GameRun.begin();
        app = RuntimeEnvironment.getApplication();
        sdk = VelvonexSDK.newInstance();
    }

    @Test
    public void smallCallsAnswerFromTheManifestTheUserAndTheNetwork() throws Exception {
        // Before launch the user type is -1, and getIPAddress only logs that the SDK is not
        // initialised.
        assertEquals(-1, sdk.getUserType());
        sdk.getIPAddress();
        assertTrue(logged("VelvonexSDK not init yet"));
        // The Wi-Fi connection info is set before launch, so the IP later logged and put in the
        // device info comes from it.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 198, 51, 100, 23}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        ActivityController<FanRen> run = GameRun.launch();
        assertEquals(-1, sdk.getUserType());
        // Values read from the test app's manifest metadata.
        assertEquals(Arrays.asList("100", "google", "velvonex-pay-sign", "appsflyer-key"),
                Arrays.asList(sdk.getAppId(), sdk.getChannelId(), sdk.getPaySign(), sdk.getAppsFlyerKey()));
        assertFalse(sdk.getDebugModel());
        sdk.setDebugModel(true);
        assertTrue(sdk.getDebugModel());
        sdk.getIPAddress();
        assertTrue(logged("StringUtil getIPAddress, the ip address is 198.51.100.23"));
        assertEquals("198.51.100.23", new JSONObject(DeviceInfo.newInstance(app).getDeviceInfo()).getString("ip_addr"));
        GameRun.guestLogin(run.get());
        // After a guest login the user type becomes 1.
        assertEquals(1, sdk.getUserType());

        // Only a broadcast with the INSTALL_REFERRER action is expected to reach the receiver; the
        // second test sends another action and expects no log.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        GameRun.idle();
        assertTrue(logged("InstallReceiver onReceive"));

        // Takes the activity down to destroy; the report dialog is then read and the part of its
        // message after the list heading is compared as a set.
        run.pause().resume().pause().stop().destroy();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("API接入情况", shadowOf(dialog).getTitle().toString());
        assertEquals(new HashSet<>(Arrays.asList("pay", "exit", "uploadUserData", "onStart", "onStop", "onDestroy")),
                listed(shadowOf(dialog).getMessage().toString().split("未接接口：\n")[1]));
    }

    @Test
    public void manifestValuesAreReadAsGivenAndMissingOnesFallBack() throws Exception {
        // Edits the metadata in place on the package info, so the launch below reads the changed
        // values.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // An int JH_APPID is read back as the string "2077"; the removed keys are read as null.
        meta.putInt("JH_APPID", 2077);
        meta.putString("VELVONEX Channel", "onestore");
        meta.putBoolean("VELVONEX_DEBUG", true);
        meta.remove("APPS_FLYER_KEY");
        meta.remove("PAY_SIGN");
        GameRun.launch();
        assertEquals("2077", sdk.getAppId());
        assertEquals("onestore", sdk.getChannelId());
        assertNull(sdk.getAppsFlyerKey());
        assertNull(sdk.getPaySign());
        assertTrue(sdk.getDebugModel());
        app.sendBroadcast(new Intent("com.example.OTHER_REFERRER"));
        GameRun.idle();
        assertFalse(logged("InstallReceiver onReceive"));
        sdk.setDebugModel(false);
        assertFalse(sdk.getDebugModel());
    }

    @Test
    public void trackingProxyRecordsEachCompletedCallOnceAndRethrowsFailures() {
        ActivityController<FanRen> run = GameRun.launch();
        // A copy taken just after launch, when only init and onCreate have completed.
        Set<String> afterLaunch = new HashSet<>(APIInvokeAfterHandlerImpl.callEvents);
        assertEquals(new HashSet<>(Arrays.asList("init", "onCreate")), afterLaunch);
        // getUserType is called twice but is expected once in the set; login(null) throws and is
        // not recorded.
        sdk.getUserType();
        sdk.getUserType();
        sdk.getAppId();
        try {
            sdk.login(null);
            fail("login without a callback must throw");
        } catch (RuntimeException e) {
            assertEquals("ApiCallBack can not be null.", e.getMessage());
        }
        run.pause();
        assertEquals(new HashSet<>(Arrays.asList("init", "onCreate", "getUserType", "getAppId", "onPause")),
                APIInvokeAfterHandlerImpl.callEvents);
        // requireEvents holds the calls the tracker expects a game to make; containsAll allows it
        // to hold more.
        assertTrue(APIInvokeAfterHandlerImpl.requireEvents.containsAll(Arrays.asList("init", "login", "pay", "exit",
                "uploadUserData", "onCreate", "onPause", "onStart", "onResume", "onDestroy", "onStop", "onActivityResult")));

        // Unlike the first test's lifecycle, this stop and destroy is expected to show no dialog.
        run.stop().destroy();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    private static Set<String> listed(String text) {
        // Strips brackets and splits on ", ". For example, " [pay, exit]\n" gives {pay, exit}.
        return new HashSet<>(Arrays.asList(text.trim().replaceAll("[\\[\\]]", "").split(", ")));
    }

    private static boolean logged(String msg) {
        // Matches the whole log message exactly, under the VelvonexSDK tag only.
        return ShadowLog.getLogsForTag("VelvonexSDK").stream().anyMatch(l -> l.msg.equals(msg));
    }
}
