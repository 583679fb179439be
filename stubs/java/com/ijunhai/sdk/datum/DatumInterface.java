// Stand-in for the ijunhai statistics SDK's DatumInterface (the real one is not served here).
package com.ijunhai.sdk.datum;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * There is no statistics server: each call is kept in events (one readable line each, e.g.
 * "onChargeSuccess order42") and printed.
 */
public class DatumInterface {

    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String event) {
        events.add(event);
        System.out.println("[Datum] " + event);
    }

    public static void init(Context context) {
        record("init " + context.getPackageName());
    }

    public static void onPause(Activity activity) {
        record("onPause " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        record("onResume " + activity.getClass().getSimpleName());
    }

    public static void onChargeRequest(String orderId, String productId, String productName,
                                       int count, int amount, String platform) {
        record("onChargeRequest orderId=" + orderId + " productId=" + productId + " productName="
                + productName + " count=" + count + " amount=" + amount + " platform=" + platform);
    }

    public static void onChargeSuccess(String orderId) {
        record("onChargeSuccess " + orderId);
    }

    public static void setPlayer(GamePlayer player) {
        record("setPlayer userID=" + player.userID + " roleID=" + player.roleID + " roleName="
                + player.roleName + " roleLevel=" + player.roleLevel + " serverID=" + player.serverID
                + " age=" + player.age + " gender=" + player.gender);
    }
}
