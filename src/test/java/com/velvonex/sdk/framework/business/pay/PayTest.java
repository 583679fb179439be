/*
 * Tests purchases the game starts through UserSystemManager.purchase. The game hears each result
 * as a line in GameRun.out, which results() parses. The paths covered are native Google Play pay,
 * where the billing buy intent is answered on GooglePlayPay.REQUEST_CODE; web pay, where
 * PayActivity loads a page and its JavaScriptInterface bridge picks a platform; and recovery of
 * paid purchases whose server confirmation failed and was kept in shared preferences. SdkServer
 * records orders and can be told to fail pay-type or confirm calls. The helpers idle the looper
 * until results, the pay page or the result dialog's countdown appear.
 */
package com.velvonex.sdk.framework.business.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ellevo.wyfx.jt.GameRun.product;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.appsflyer.AppsFlyerLib;
import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.ijunhai.sdk.datum.DatumInterface;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.velvonex.sdk.R;
import com.velvonex.sdk.framework.business.http.JavaScriptInterface;
import com.velvonex.sdk.ui.pay.PayActivity;
import com.velvonex.sdk.ui.widget.WebViewBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.SdkServer;

/** The game's purchase, web pay through PayActivity's bridge, native Google Play pay. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * In these tests, 0 follows a paid purchase, 1 a failed or unpaid one, and 2 a cancelled one.
     */
    private static final String RESULT = "[native] UserSystemCallback.nativeCallback 4 ";

    @Before
    public void setUp() {
        GameRun.begin();
    }

    @Test
    public void gamePurchaseSendsItsOrderAndHearsTheResult() throws Exception {
        GameRun.bindBilling();
        launch();
        UserSystemManager.purchase(product("gem60", 499), 0);
        awaitResults(1);
        JSONObject order = new JSONObject(SdkServer.orders().get(0).orderData);
        // The token comes from the extraAPI 2022 call in launch().
        assertEquals("tok-1", order.getString("access_token"));
        assertEquals("http://game.example/pay/xmstandalone", order.getString("notify_url"));
        assertEquals(499, order.getInt("amount"));
        assertEquals("cp-gem60", order.getString("cp_trade_no"));
        assertEquals("r1", order.getString("role_id"));
        assertEquals("USD", order.getString("currency_code"));
        // Billing is bound but nothing is marked paid, so the only result is 1.
        assertEquals(Arrays.asList("1"), results());

        // A product without the needed fields, or text that is not JSON, gets an error JSON
        // result, and no order reaches the server.
        UserSystemManager.purchase("{\"itemInfo\":{\"orderid\":\"cp-2\"}}", 0);
        UserSystemManager.purchase("not json", 0);
        GameRun.idle();
        assertEquals(Arrays.asList("1", "1 {\"error\":\"Product JSON Error!\"}", "1 {\"error\":\"Product JSON Error!\"}"),
                results());
        assertEquals(1, SdkServer.orders().size());

        // the pay type can't be had: the pay fails
        SdkServer.failNextPayTypes(1);
        // With the pay-type lookup failing, this purchase reports 1 as the fourth result.
        UserSystemManager.purchase(product("gem60", 499), 0);
        awaitResults(4);
        assertEquals("1", results().get(3));
    }

    @Test
    public void debugModeChargesOne() {
        Application app = RuntimeEnvironment.getApplication();
        // A true "fanren-debug" metadata value is expected to make the order amount 1 instead of
        // 499.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("fanren-debug", true);
        GameRun.bindBilling();
        launch();
        UserSystemManager.purchase(product("gem60", 499), 0);
        awaitResults(1);
        assertEquals(1, SdkServer.orders().get(0).amount);
    }

    @Test
    public void nativePayConfirmsConsumesAndReportsEachProduct() throws Exception {
        BillingStandIn billing = GameRun.bindBilling();
        FanRen game = launch();
        // Each paid purchase is confirmed on its own order, with its sku in channelData, and
        // reports 0.
        buyPaid(game, billing, "gem60", 499);
        awaitResults(1);
        buyPaid(game, billing, "gem300", 2999);
        awaitResults(2);
        assertEquals(Arrays.asList("0", "0"), results());
        List<SdkServer.Order> orders = SdkServer.orders();
        assertEquals(2, orders.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(orders.get(i).paid);
            assertEquals(i == 0 ? "gem60" : "gem300", new JSONObject(orders.get(i).channelData).getString("sku"));
        }
        // After confirmation the purchases are consumed, so the store's owned list empties.
        GameRun.idleUntil(() -> owned(billing).isEmpty());
        assertTrue(AppsFlyerLib.events.contains("trackEvent af_purchase {af_content_id=gem60, "
                + "af_content_type=name gem60, af_currency=USD, af_revenue=4.99}"));
        assertTrue(DatumInterface.events.contains("onChargeSuccess " + orders.get(1).orderId));
        assertTrue(DatumInterface.events.contains("onChargeRequest orderId=" + orders.get(0).orderId
                + " productId=gem60 productName=name gem60 count=1 amount=499 platform=1"));
    }

    @Test
    public void unpaidLostAndCancelledGooglePurchases() throws Exception {
        BillingStandIn billing = GameRun.bindBilling();
        FanRen game = launch();
        // A purchase the store never marks paid reports 1 and leaves no progress dialog showing.
        UserSystemManager.purchase(product("gem60", 499), 0);
        awaitResults(1);
        assertEquals(Arrays.asList("1"), results());
        assertFalse(SdkServer.orders().get(0).paid);
        assertFalse(progressShowing());

        // paid, but the store's result never comes back: the next pay's inventory check finds it
        Intent before = billing.lastBuyResult();
        // Paid, but the buy intent is never answered, so gem60 stays owned.
        billing.markPaid("gem60");
        UserSystemManager.purchase(product("gem60", 499), 0);
        GameRun.idleUntil(() -> billing.lastBuyResult() != before);
        assertEquals(1, owned(billing).size());
        // The next purchase finds the owned gem60 and confirms it. It is expected as the third
        // order, paid with result 0, while the second order stays unpaid.
        UserSystemManager.purchase(product("gem60", 499), 0);
        awaitResults(2);
        assertEquals(Arrays.asList("1", "0"), results());
        List<SdkServer.Order> orders = SdkServer.orders();
        assertEquals(3, orders.size());
        assertFalse(orders.get(1).paid);
        assertTrue(orders.get(2).paid);
        GameRun.idleUntil(() -> owned(billing).isEmpty());

        Intent paid = billing.lastBuyResult();
        billing.markPaid("gem300");
        UserSystemManager.purchase(product("gem300", 2999), 0);
        GameRun.idleUntil(() -> billing.lastBuyResult() != paid);
        // A cancelled buy result is expected as result 2, with the progress dialog closed and the
        // fourth order unpaid.
        shadowOf(game).callOnActivityResult(10000, Activity.RESULT_CANCELED, null);
        GameRun.idle();
        assertFalse(progressShowing());
        assertFalse(SdkServer.orders().get(3).paid);
        assertEquals(Arrays.asList("1", "0", "2"), results());
    }

    @Test
    public void failedConfirmIsKeptAndConfirmedFirstOnTheNextPay() throws Exception {
        BillingStandIn billing = GameRun.bindBilling();
        FanRen game = launch();
        // Four failed confirms are seen as four HTTP 500 lines on the confirm path, and the order
        // stays unpaid.
        failConfirms(game, billing, "gem60", 499);
        assertEquals(4, count("[server] /api/response/1 -> http=500"));
        assertFalse(SdkServer.orders().get(0).paid);

        // the kept order is confirmed first, then the purchase asked for now is bought on its own order
        buyPaid(game, billing, "gem300", 2999);
        // Only one result arrives, for gem300; the kept gem60 order is confirmed first without a
        // result of its own.
        awaitResults(1);
        assertEquals(Arrays.asList("0"), results());
        List<SdkServer.Order> orders = SdkServer.orders();
        assertEquals(2, orders.size());
        assertEquals("gem60", new JSONObject(orders.get(0).channelData).getString("sku"));
        assertEquals("gem300", new JSONObject(orders.get(1).channelData).getString("sku"));
        GameRun.idleUntil(() -> owned(billing).isEmpty());

        // the same when Google Play is chosen on the pay page
        failConfirms(game, billing, "gem60", 499);
        // Web pay makes the purchase open PayActivity; the guest login gives the page a user.
        SdkServer.setWebPay(true);
        GameRun.guestLogin(game);
        Intent before = billing.lastBuyResult();
        billing.markPaid("gem300");
        UserSystemManager.purchase(product("gem300", 2999), 0);
        PayActivity page = payPage(game);
        // Platform 1 on the page is Google Play, and its buy result goes to the page rather than
        // to the game.
        bridge(page).pay(1, "");
        GameRun.idleUntil(() -> billing.lastBuyResult() != before);
        shadowOf(page).callOnActivityResult(10000, Activity.RESULT_OK, billing.lastBuyResult());
        GameRun.idleUntil(() -> resultDialog().size() == 2);
        awaitCountdown(page);
        GameRun.returnResult(game, page);
        // The kept gem60 order, the third on the server, is now paid, and gem300 has its own
        // fourth order.
        assertEquals(Arrays.asList("0", "0"), results());
        assertEquals(4, SdkServer.orders().size());
        assertTrue(SdkServer.orders().get(2).paid);
        assertEquals("gem300", new JSONObject(SdkServer.orders().get(3).channelData).getString("sku"));

        // a kept order that can't be read is dropped and fails that pay only
        SdkServer.setWebPay(false);
        // Writes a kept order that can't be read; the next purchase is expected to drop it and
        // report 1, while the purchase after it goes through.
        game.getSharedPreferences("velvonex_file", Context.MODE_PRIVATE).edit()
                .putString("velvonex_omit_order_info_1", "{}").commit();
        UserSystemManager.purchase(product("gem60", 499), 0);
        awaitResults(3);
        assertFalse(progressShowing());
        buyPaid(game, billing, "gem60", 499);
        awaitResults(4);
        assertEquals(Arrays.asList("0", "0", "1", "0"), results());
    }

    @Test
    public void webPayRunsMyCardAndGooglePlayFromThePage() throws Exception {
        SdkServer.setWebPay(true);
        BillingStandIn billing = GameRun.bindBilling();
        FanRen game = launch();
        String user = GameRun.guestLogin(game);

        UserSystemManager.purchase(product("gem60", 499), 0);
        PayActivity page = payPage(game);
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        // The pay-type URL carries role rank, amount, URL-encoded product name, user name,
        // currency, store name and app id.
        assertTrue(url, url.startsWith("https://pay.example/Api/getPaytype?role_rank=12&amount=499&product_name=name%20gem60&user_name="
                + user + "&currency_code=USD&jh_store_name=google&jh_app_id=100"));
        JavaScriptInterface js = bridge(page);
        // Platform 2 loads the MyCard page; getOrderParams(2) gives the app id and the order data
        // JSON.
        js.pay(2, "");
        GameRun.idle();
        assertEquals("https://pay.example/myCard/index", shadowOf(webView(page)).getLastLoadedUrl());
        JSONObject params = new JSONObject(js.getOrderParams(2));
        assertEquals("100", params.getString("jh_app_id"));
        assertEquals("gem60", new JSONObject(params.getString("order_data")).getString("product_id"));
        // The order id given through the bridge is used in the DatumInterface events, with
        // platform=2.
        js.notifyGetOrderSuccess("MC-1");
        // status_code 1 shows the success dialog with the page's msg; after the countdown the page
        // finishes and the game hears 0.
        js.notifyPayResult("{\"status_code\":1,\"order_id\":\"MC-1\",\"msg\":\"Paid by MyCard\"}");
        GameRun.idle();
        assertEquals(Arrays.asList(game.getString(R.string.velvonex_pay_success), "Paid by MyCard"), resultDialog());
        awaitCountdown(page);
        GameRun.returnResult(game, page);
        assertEquals(Arrays.asList("0"), results());
        assertTrue(DatumInterface.events.contains(
                "onChargeRequest orderId=MC-1 productId=gem60 productName=name gem60 count=1 amount=499 platform=2"));
        assertTrue(DatumInterface.events.contains("onChargeSuccess MC-1"));

        Intent before = billing.lastBuyResult();
        billing.markPaid("gem300");
        UserSystemManager.purchase(product("gem300", 2999), 0);
        page = payPage(game);
        bridge(page).pay(1, "");
        GameRun.idleUntil(() -> billing.lastBuyResult() != before);
        // For Google Play the success message comes from resources, not from the page.
        shadowOf(page).callOnActivityResult(10000, Activity.RESULT_OK, billing.lastBuyResult());
        GameRun.idleUntil(() -> resultDialog().size() == 2);
        assertEquals(Arrays.asList(game.getString(R.string.velvonex_pay_success),
                game.getString(R.string.velvonex_pay_success_result)), resultDialog());
        awaitCountdown(page);
        GameRun.returnResult(game, page);
        assertEquals(Arrays.asList("0", "0"), results());
        // Only the Google Play purchase appears in SdkServer.orders; the MyCard order id was given
        // by the page.
        SdkServer.Order order = SdkServer.orders().get(0);
        assertTrue(order.paid);
        assertEquals(2999, order.amount);
        assertTrue(AppsFlyerLib.events.contains("trackEvent af_purchase {af_content_id=gem300, "
                + "af_content_type=name gem300, af_currency=USD, af_revenue=29.99}"));
    }

    @Test
    public void webPayBridgeRules() throws Exception {
        SdkServer.setWebPay(true);
        FanRen game = launch();
        GameRun.guestLogin(game);

        UserSystemManager.purchase(product("gem60", 499), 0);
        PayActivity page = payPage(game);
        JavaScriptInterface js = bridge(page);
        // each view has its own bridge, also when another view was built before its handler was set
        WebViewBase first = new WebViewBase(page);
        // The second view is built before the handler is set on the first, yet the first still
        // gets its own bridge, equal in behaviour to the page's.
        new WebViewBase(page);
        first.setWebViewCallInterface(page);
        assertEquals(js.getOrderParams(5),
                ((JavaScriptInterface) shadowOf(first).getJavascriptInterface("android")).getOrderParams(5));
        // After pay(5) and then pay(2), the page is expected to end on the MOL index.
        js.pay(5, "");
        js.pay(2, "");
        GameRun.idle();
        assertEquals("https://pay.example/MOL/index", shadowOf(webView(page)).getLastLoadedUrl());
        // The web page can show a progress dialog with its message and hide it; a result that is
        // not JSON is ignored and the page stays open.
        js.showDialogFromWeb("Waiting for MOL");
        GameRun.idle();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Waiting for MOL", shadowOf(dialog).getMessage().toString());
        js.hideDialogFromWeb();
        js.notifyPayResult("not json");
        GameRun.idle();
        assertFalse(dialog.isShowing());
        assertFalse(page.isFinishing());
        // status_code 0 shows the fail dialog with the page's msg, and the game hears 1.
        js.notifyPayResult("{\"status_code\":0,\"msg\":\"Card refused\"}");
        GameRun.idle();
        assertEquals(Arrays.asList(game.getString(R.string.velvonex_pay_fail), "Card refused"), resultDialog());
        awaitCountdown(page);
        GameRun.returnResult(game, page);
        assertEquals(Arrays.asList("1"), results());

        // another platform: the order comes from the server, then Google Play (not bound here) fails
        UserSystemManager.purchase(product("gem300", 2999), 0);
        page = payPage(game);
        // Platform 3 gets its order from the server with platform "3", then fails because billing
        // is not bound in this test.
        bridge(page).pay(3, "");
        GameRun.idleUntil(() -> resultDialog().size() == 2);
        assertEquals(Arrays.asList(game.getString(R.string.velvonex_pay_fail),
                game.getString(R.string.velvonex_google_service_init_fail)), resultDialog());
        SdkServer.Order order = SdkServer.orders().get(0);
        assertEquals("3", order.platform);
        assertTrue(DatumInterface.events.contains("onChargeRequest orderId=" + order.orderId
                + " productId=gem300 productName=name gem300 count=1 amount=2999 platform=3"));
        awaitCountdown(page);
        GameRun.returnResult(game, page);

        UserSystemManager.purchase(product("gem60", 499), 0);
        page = payPage(game);
        // backToGame asks first: confirm keeps the page, while cancel finishes it, and the game
        // hears 2.
        bridge(page).backToGame();
        GameRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.velvonex_confirm).performClick();
        assertFalse(page.isFinishing());
        bridge(page).backToGame();
        GameRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.velvonex_cancel).performClick();
        assertTrue(page.isFinishing());
        GameRun.returnResult(game, page);
        assertEquals(Arrays.asList("1", "1", "2"), results());
    }

    private static FanRen launch() {
        // Grants permissions, then sets the user through extraAPI 2022 with token tok-1, which
        // orders carry as access_token.
        FanRen game = GameRun.launchGranted();
        UserSystemManager.extraAPI(2022, "{\"tokenKey\":\"tok-1\",\"name\":\"u1\"}");
        GameRun.idle();
        return game;
    }

    private static void buyPaid(FanRen game, BillingStandIn billing, String sku, int amount) {
        Intent before = billing.lastBuyResult();
        billing.markPaid(sku);
        UserSystemManager.purchase(product(sku, amount), 0);
        GameRun.idleUntil(() -> billing.lastBuyResult() != before);
        // The buy intent must be launched on GooglePlayPay.REQUEST_CODE, and the result is
        // returned on the same code.
        assertEquals(GooglePlayPay.REQUEST_CODE, shadowOf(game).getLastIntentSenderRequest().requestCode);
        shadowOf(game).callOnActivityResult(GooglePlayPay.REQUEST_CODE, Activity.RESULT_OK, billing.lastBuyResult());
        GameRun.idle();
    }

    /** A paid purchase whose confirmation fails every retry is kept as an omitted order. */
    private static void failConfirms(FanRen game, BillingStandIn billing, String sku, int amount) {
        // Baseline toast count, so the wait below notices only the toast this purchase causes.
        int toasts = ShadowToast.shownToastCount();
        // Four failures, so every confirm retry fails; the test counts four HTTP 500 lines.
        SdkServer.failNextConfirms(4);
        buyPaid(game, billing, sku, amount);
        GameRun.idleUntil(() -> {
            // Advances the clock 500 ms on each check so the delays between retries pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowToast.shownToastCount() > toasts;
        });
        assertEquals(game.getString(R.string.velvonex_omit_order_note), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> owned(BillingStandIn billing) {
        // Asks the billing service (API version 3, this package, "inapp", no continuation token)
        // for the ids of the items still owned.
        return billing.getPurchases(3, "com.ellevo.wyfx.jt", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private static PayActivity payPage(FanRen game) {
        // the SDK's own permission request (no component) is not the pay page
        GameRun.idleUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(game).peekNextStartedActivityForResult();
            // A started intent without a component is taken off the queue and skipped; the wait
            // ends at the first intent that has one.
            if (next != null && next.intent.getComponent() == null) {
                shadowOf(game).getNextStartedActivityForResult();
                return false;
            }
            return next != null;
        });
        return GameRun.child(game, PayActivity.class);
    }

    private static WebView webView(PayActivity page) {
        // The page's WebView is the first child of its content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static JavaScriptInterface bridge(PayActivity page) {
        return (JavaScriptInterface) shadowOf(webView(page)).getJavascriptInterface("android");
    }

    /** Title and message of the pay result dialog while it shows, else empty. */
    private static List<String> resultDialog() {
        // An empty list stands for no dialog, a dialog without the result title view, or one that
        // is hidden.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null ? null : dialog.findViewById(R.id.velvonex_pay_result_title);
        if (title == null || !dialog.isShowing()) {
            return new ArrayList<>();
        }
        TextView message = dialog.findViewById(R.id.velvonex_pay_result);
        return Arrays.asList(title.getText().toString(), message.getText().toString());
    }

    /** The result dialog counts 3, 2, 1 (a busy machine may skip a middle second), then the page finishes. */
    private static void awaitCountdown(PayActivity page) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView time = dialog.findViewById(R.id.velvonex_time);
        List<Integer> seen = new ArrayList<>();
        // On each idle, records any countdown second shown that hasn't been seen yet, so seen
        // keeps the order of appearance; it must start at 3 and end at 1.
        GameRun.idleUntil(() -> {
            for (int s = 3; s > 0; s--) {
                if (time.getText().toString().equals(page.getString(R.string.velvonex_last_time_out, s))
                        && !seen.contains(s)) {
                    seen.add(s);
                }
            }
            return page.isFinishing();
        });
        assertFalse(dialog.isShowing());
        assertEquals(3, (int) seen.get(0));
        assertEquals(1, (int) seen.get(seen.size() - 1));
    }

    private static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the latest dialog is a ProgressDialog that is showing.
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private static void awaitResults(int n) {
        // Uses at least n, so results beyond the count being waited for don't stall the wait.
        GameRun.idleUntil(() -> results().size() >= n);
    }

    /** What the game heard for its purchases: "<status ordinal>[ <json>]". */
    private static List<String> results() {
        List<String> list = new ArrayList<>();
        // Keeps lines with the pay result prefix and trims the rest; for example, a line ending in
        // "4 1 {"error":"Product JSON Error!"}" gives 1 {"error":"Product JSON Error!"}.
        for (String line : GameRun.out.toString().split("\n")) {
            if (line.startsWith(RESULT)) {
                list.add(line.substring(RESULT.length()).trim());
            }
        }
        return list;
    }

    private static int count(String text) {
        // quote makes the text literal, and limit -1 keeps trailing empty pieces, so pieces minus
        // one is the number of matches even when the output ends with one.
        return GameRun.out.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
