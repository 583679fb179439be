/*
 * Checks that lifecycle, login, order, pay and enter-server events reach the analytics libraries.
 * AppsFlyerLib, AppEventsLogger and DatumInterface each keep an events list of formatted strings,
 * which the tests search. setUp binds billing before any launch, so purchases can go through the
 * store. pay() starts a purchase through UserSystemManager.purchase, answers the store's buy
 * intent on request code 10000 when the sku is marked paid, waits for the game's native pay
 * callback in GameRun.out, and returns the server's latest order id.
 */
package com.velvonex.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.BillingStandIn;
import com.appsflyer.AppsFlyerLib;
import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.facebook.appevents.AppEventsLogger;
import com.ijunhai.sdk.datum.DatumInterface;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.velvonex.sdk.framework.business.observer.ObserverManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Lifecycle, login, order, pay and enter-server events reaching the analytics stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ObserverTest {
    /**
     * Purchase JSON with placeholders for product name, product id and amount in cents, in that
     * order; the role fields are fixed. For example, ("60 gems", "gem60", 1299) gives amount 1299,
     * reported as revenue 12.99.
     */
    private static final String PRODUCT = "{\"itemInfo\":{\"orderid\":\"cp-1\",\"productname\":\"%s\","
            + "\"productid\":\"%s\",\"description\":\"d\",\"amount\":%d,\"notifyurl\":\"http://game.example/pay\"},"
            + "\"roleInfo\":{\"roleid\":\"r1\",\"rolename\":\"Hero\",\"rolelevel\":12,\"unitserverid\":\"s1\"}}";
    private BillingStandIn billing;

    @Before
    public void setUp() {
        GameRun.begin();
        billing = GameRun.bindBilling();
    }

    @Test
    public void lifecycleLoginOrderPayAndEnterServerReachTheAnalytics() {
        ActivityController<FanRen> run = GameRun.launch();
        FanRen game = run.get();
        // setCustomerUserId is expected as the very first AppsFlyer event, ahead of startTracking.
        assertTrue(AppsFlyerLib.events.get(0).startsWith("setCustomerUserId "));
        assertTrue(AppsFlyerLib.events.contains("startTracking appsflyer-key"));
        assertTrue(AppEventsLogger.events.contains("logEvent fb_mobile_activate_app"));
        assertTrue(DatumInterface.events.contains("init com.ellevo.wyfx.jt"));

        // Pause and resume are expected to deactivate and reactivate Facebook app events by
        // package, and to reach DatumInterface by the activity's simple name.
        run.pause().resume();
        assertTrue(AppEventsLogger.events.containsAll(Arrays.asList(
                "deactivateApp com.ellevo.wyfx.jt", "activateApp com.ellevo.wyfx.jt")));
        assertTrue(DatumInterface.events.containsAll(Arrays.asList("onPause FanRen", "onResume FanRen")));

        GameRun.guestLogin(game);
        assertTrue(AppsFlyerLib.events.contains("trackEvent af_login {}"));
        assertTrue(AppEventsLogger.events.contains("logEvent login_success"));

        // 1299 cents is reported as 12.99 USD to both AppsFlyer and Facebook, while DatumInterface
        // gets the raw 1299 with platform=1.
        String order = pay(game, "60 gems", "gem60", 1299, true);
        assertTrue(DatumInterface.events.contains("onChargeRequest orderId=" + order
                + " productId=gem60 productName=60 gems count=1 amount=1299 platform=1"));
        assertTrue(AppsFlyerLib.events.contains(
                "trackEvent af_purchase {af_content_id=gem60, af_content_type=60 gems, af_currency=USD, af_revenue=12.99}"));
        assertTrue(AppEventsLogger.events.contains("logEvent fb_mobile_purchase 12.99 "
                + "{fb_content_id=gem60, fb_content_type=60 gems, fb_currency=USD, fb_num_items=1}"));
        assertTrue(DatumInterface.events.contains("onChargeSuccess " + order));

        // Code 2022 sets the user (name u1), and code 2015 enters server s2 with role r9.
        // setPlayer is expected to combine both, with the string rolelevel read as 33.
        UserSystemManager.extraAPI(2022, "{\"tokenKey\":\"t1\",\"name\":\"u1\"}");
        UserSystemManager.extraAPI(2015, "{\"unitserverid\":\"s2\",\"roleid\":\"r9\",\"rolename\":\"Mo\",\"rolelevel\":\"33\"}");
        GameRun.idle();
        assertTrue(DatumInterface.events.contains(
                "setPlayer userID=u1 roleID=r9 roleName=Mo roleLevel=33 serverID=s2 age=0 gender=UNKNOWN"));
        // an event without a message is one no observer acts on
        ObserverManager.newInstance().notifyObservers();
    }

    @Test
    public void paySuccessReportsCentsAsWholeUnitsAndAnUnpaidOrderOnlyItsRequest() {
        FanRen game = GameRun.launchGranted();
        pay(game, "gold", "gold1", 5, true);
        pay(game, "chest", "chest9", 100050, true);
        String unpaid = pay(game, "gem", "gem60", 499, false);
        List<String> purchases = AppsFlyerLib.events.stream()
                .filter(e -> e.startsWith("trackEvent af_purchase")).collect(Collectors.toList());
        assertEquals(2, purchases.size());
        assertTrue(purchases.get(0).endsWith("af_revenue=0.05}"));
        assertTrue(purchases.get(1).endsWith("af_revenue=1000.5}"));
        assertTrue(AppEventsLogger.events.stream().anyMatch(e -> e.startsWith("logEvent fb_mobile_purchase 0.05 ")));
        assertTrue(AppEventsLogger.events.stream().anyMatch(e -> e.startsWith("logEvent fb_mobile_purchase 1000.5 ")));
        assertTrue(DatumInterface.events.stream().anyMatch(e -> e.startsWith("onChargeRequest orderId=" + unpaid)));
        assertFalse(DatumInterface.events.contains("onChargeSuccess " + unpaid));
    }

    /** Buys through the game's purchase call and the store; returns the server's order id. */
    private String pay(FanRen game, String name, String sku, int cents, boolean paid) {
        // Marking the sku paid first makes the store's buy result report a purchase; the unpaid
        // path never answers the buy intent.
        if (paid) {
            billing.markPaid(sku);
        }
        // Offset into GameRun.out, so the wait below matches only a result line written after this
        // purchase began.
        int before = GameRun.out.length();
        UserSystemManager.purchase(String.format(PRODUCT, name, sku, cents), 0);
        if (paid) {
            GameRun.idleUntil(() -> billing.lastBuyResult() != null
                    && billing.lastBuyResult().getStringExtra("INAPP_PURCHASE_DATA").contains(sku));
            // Delivers the store's buy result to the game on request code 10000, the code this pay
            // flow answers on.
            shadowOf(game).callOnActivityResult(10000, Activity.RESULT_OK, billing.lastBuyResult());
        }
        // A pay result line for the game is written for paid and unpaid purchases alike, so both
        // paths finish here before the order is read.
        GameRun.idleUntil(() -> GameRun.out.indexOf("[native] UserSystemCallback.nativeCallback 4 ", before) >= 0);
        // The last order the server recorded is the one this call just made.
        return standin.server.SdkServer.orders().get(standin.server.SdkServer.orders().size() - 1).orderId;
    }
}
