/*
 * Forwards SDK events to DatumInterface statistics. Create initialises the library and
 * pause/resume report the Activity; a charge request and a charge success are recorded by order
 * id; entering a server registers a GamePlayer built from role data. update switches on
 * eventMessage.what and ignores any other code. The payload type depends on the code: a Context
 * for create, an Activity for pause and resume, a Bundle for the charge request and for server
 * entry, and a HashMap for pay success.
 */
package com.velvonex.sdk.framework.business.observer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ijunhai.sdk.datum.DatumInterface;
import com.ijunhai.sdk.datum.GamePlayer;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class VelvonexStatisticsObserver implements IObserver {

    @Override
    public void update(IObservable observable, EventMessage eventMessage) {
        switch (eventMessage.what){
            case Constants.EventCode.ON_CREATE:
                onCreate(eventMessage);
                break;
            case Constants.EventCode.ON_PAUSE:
                onPause(eventMessage);
                break;
            case Constants.EventCode.ON_RESUME:
                onResume(eventMessage);
                break;
            case Constants.EventCode.ON_PAY_SUCCESS:
                onPaySuccess(eventMessage);
                break;
            case Constants.EventCode.ON_ENTER_SERVER:
                onUploadGamePlayer(eventMessage);
                break;
            case Constants.EventCode.ON_CHARGE_REQUEST:
                onChargeRequest(eventMessage);
                break;
        }
    }

    private void onChargeRequest(EventMessage eventMessage) {
        Log.d("VelvonexStatisticsObserver invoke onChargeRequest");
        // This Bundle is GooglePayActivity's mPayParams, sent after the server returns an order,
        // so order_id and platform have already been put in it.
        Bundle payParams = (Bundle) eventMessage.obj;
        // The quantity is fixed at 1, and the amount is passed as the stored int rather than
        // divided by 100 as the other observers do. The int platform becomes a string, e.g. 2
        // becomes "2".
        DatumInterface.onChargeRequest(payParams.getString("order_id"),
                payParams.getString("product_id"),
                payParams.getString("product_name"),
                1,
                payParams.getInt("amount"),
                payParams.getInt("platform") + "");
    }


    private void onUploadGamePlayer(EventMessage eventMessage) {
        Log.d("VelvonexStatisticsObserver invoke onUploadGamePlayer");
        Bundle bundle = (Bundle) eventMessage.obj;
        GamePlayer player = new GamePlayer();
        // The bundle carries no age or gender, so fixed placeholders fill them.
        player.age = 0;
        player.gender = GamePlayer.Gender.UNKNOWN;
        player.roleID = bundle.getString("role_id");
        // role_rank arrives as a string: "12" becomes 12, while a missing or non-numeric value
        // makes parseInt throw NumberFormatException.
        player.roleLevel = Integer.parseInt(bundle.getString("role_rank"));
        player.serverID = bundle.getString("server_id");
        player.userID = bundle.getString("user_id");
        player.roleName = bundle.getString("role_name");
        DatumInterface.setPlayer(player);
    }

    private void onCreate(EventMessage eventMessage) {
        Log.d("VelvonexStatisticsObserver invoke onCreate");
        Context context = (Context) eventMessage.obj;
        DatumInterface.init(context);
    }

    private void onPause(EventMessage eventMessage) {
        Log.d("VelvonexStatisticsObserver invoke onPause");
        // Here the ON_PAUSE and ON_RESUME payload has to be an Activity, whereas the Facebook
        // observer reading the same message needs only a Context.
        Activity activity = (Activity) eventMessage.obj;
        DatumInterface.onPause(activity);
    }

    private void onResume(EventMessage eventMessage) {
        Log.d("VelvonexStatisticsObserver invoke onResume");
        Activity activity = (Activity) eventMessage.obj;
        DatumInterface.onResume(activity);
    }

    private void onPaySuccess(EventMessage eventMessage) {
        Log.d("VelvonexStatisticsObserver invoke onPaySuccess");
        Map<String, Object> payInfo = (HashMap) eventMessage.obj;
        // From the pay map, only order_id is used; the amount and product were already reported
        // with the charge request.
        DatumInterface.onChargeSuccess((String) payInfo.get("order_id"));
    }
}
