/*
 * Drives the SDK's Facebook social calls in a Robolectric run of the game activity: app-link
 * invite reporting, invitable-friend lookup, game requests, sharing and app invites. Each test
 * seeds GraphRequest.graph with Graph responses, launches FanRen through launch(), logs in through
 * the account screen's Facebook button with facebookLogin() where needed, and then calls the SDK.
 * For dialog-based calls, started() takes the intent the game started for result, and answer()
 * delivers the Facebook app's reply on request code 1. Every callback appends "code data" to one
 * shared list, so each test asserts the complete, ordered sequence of outcomes.
 */
package com.velvonex.sdk.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.velvonex.sdk.R;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.ui.account.AccountIndexActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.server.SdkServer;

/** Facebook share, app invite, invitable friends, game requests, app-link invites. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSocialTest {
    /**
     * Filled by the shared callback below in arrival order, so the order of SDK calls in a test
     * fixes the order of the expected list.
     */
    private final List<String> results = new ArrayList<>();
    private final ApiCallBack<FacebookResult> callBack = (code, data) -> results.add(code + " " + data);
    private ISDKInterfaces sdk;

    @Before
    public void setUp() {
        GameRun.begin();
        // Taken before any activity exists; the tests call it only after launch() has started the
        // game.
        sdk = VelvonexSDK.newInstance();
    }

    @Test
    public void appLinkInviterReachesTheServerAfterFacebookLoginAndSocialCallsAnswer() throws Exception {
        // The entry keyed by request id "111" says who sent it (fbA) and to whom (fbB); "/111_fbB"
        // is the per-recipient request object that the test later expects to be deleted.
        GraphRequest.graph.put("111", new JSONObject("{\"from\":{\"id\":\"fbA\"},\"to\":{\"id\":\"fbB\"}}"));
        GraphRequest.graph.put("/111_fbB", new JSONObject("{\"id\":\"111_fbB\"}"));
        // The first launch is the launcher's, so the launch below comes as an app link to a game
        // that is already running.
        launch(null);
        // the game's activity is made again, now by the app link
        FanRen game = launch("https://game.example/invite?request_ids=111,222");
        // Logs in as fbB, the recipient of request 111; the invite is expected on the server only
        // after this login, which is why the wait follows it.
        facebookLogin(game, "fbB");
        // The pair asserted next is inviter then invitee, taken from "from" and "to" of request
        // 111, the first of the two ids in request_ids.
        GameRun.idleUntil(() -> !SdkServer.invites().isEmpty());
        assertArrayEquals(new String[]{"fbA", "fbB"}, SdkServer.invites().get(0));
        // The request object, named as request id plus recipient id, is expected to be gone once
        // the invite is reported.
        assertFalse(GraphRequest.graph.containsKey("/111_fbB"));

        // Two invitable friends given by tokens tk1 and tk2; the whole JSON is expected back
        // unchanged in the success result with code 400.
        JSONObject friends = new JSONObject("{\"data\":[{\"id\":\"tk1\",\"name\":\"Ann\"},{\"id\":\"tk2\",\"name\":\"Bo\"}]}");
        GraphRequest.graph.put("/me/invitable_friends", friends);
        sdk.getInvitableFriends(callBack);
        // Lets the Graph lookup answer before the game request, keeping the results in the order
        // 400, 402, 300.
        GameRun.idle();
        sdk.inviteFriend("Join", "Play with me", new ArrayList<>(Arrays.asList("tk1", "tk2")), callBack);
        Intent request = started(game, "com.facebook.GAME_REQUEST");
        assertEquals(Arrays.asList("tk1", "tk2"), request.getStringArrayListExtra("recipients"));
        assertEquals("Play with me", request.getStringExtra("message"));
        // RESULT_OK with a request_id extra is expected as code 402 carrying {"requestId":"r77"}.
        answer(game, Activity.RESULT_OK, new Intent().putExtra("request_id", "r77"));
        sdk.facebookShare("Title", "https://game.example/s", "Desc", "https://game.example/i.png", callBack);
        Intent share = started(game, "com.facebook.SHARE");
        assertEquals("https://game.example/s", share.getStringExtra("content_url"));
        assertEquals("https://game.example/i.png", share.getStringExtra("image_url"));
        // Share success is expected as code 300 with null data; the post id is not passed on.
        answer(game, Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertEquals(Arrays.asList("400 FacebookResult{result=" + friends + "}",
                "402 FacebookResult{result={\"requestId\":\"r77\"}}", "300 null"), results);

        // The app invite is started as a plain activity, not for result, so it is read with
        // getNextStartedActivity and adds nothing to results.
        sdk.facebookInvite("https://fb.me/app", "https://game.example/p.png");
        Intent invite = shadowOf(game).getNextStartedActivity();
        assertEquals("com.facebook.APP_INVITE", invite.getAction());
        assertEquals("https://fb.me/app", invite.getStringExtra("applink_url"));
        assertEquals("https://game.example/p.png", invite.getStringExtra("preview_image_url"));
        // An empty preview image means the preview_image_url extra is left out, not set to "".
        sdk.facebookInvite("https://fb.me/app2", "");
        assertNull(shadowOf(game).getNextStartedActivity().getStringExtra("preview_image_url"));
    }

    @Test
    public void friendsAndGameRequestsNeedAFacebookUserWithAToken() throws Exception {
        // Both calls before any login fail with "user no login"; after the guest login they fail
        // with "current account is no facebook". Friends use code 401 and game requests code 403.
        FanRen game = launch(null);
        sdk.getInvitableFriends(callBack);
        sdk.inviteFriend("t", "m", new ArrayList<>(Arrays.asList("tk1")), callBack);
        GameRun.guestLogin(game);
        sdk.getInvitableFriends(callBack);
        sdk.inviteFriend("t", "m", new ArrayList<>(Arrays.asList("tk1")), callBack);
        // Idles so any queued callback has arrived before the list is compared.
        GameRun.idle();
        assertEquals(Arrays.asList(failure(401, "user no login"), failure(403, "user no login"),
                failure(401, "current account is no facebook"), failure(403, "current account is no facebook")), results);
        assertFalse(dialogStarted(game));
    }

    @Test
    public void pendingRequestStandsInForAMissingAppLinkIdAndGraphOrDialogFailuresReport() throws Exception {
        // The app link below has no request_ids, so the pending request from /me/apprequests is
        // used instead; its from fbC and to fbB become the invite pair.
        GraphRequest.graph.put("/me/apprequests", new JSONObject(
                "{\"data\":[{\"id\":\"333_fbB\",\"from\":{\"id\":\"fbC\"},\"to\":{\"id\":\"fbB\"}}]}"));
        // Gives the pending request an object whose deletion is then checked once the invite is
        // reported.
        GraphRequest.graph.put("/333_fbB", new JSONObject("{}"));
        FanRen game = launch("https://game.example/invite?ref=feed");
        facebookLogin(game, "fbB");
        GameRun.idleUntil(() -> !SdkServer.invites().isEmpty());
        assertArrayEquals(new String[]{"fbC", "fbB"}, SdkServer.invites().get(0));
        assertFalse(GraphRequest.graph.containsKey("/333_fbB"));

        // No /me/invitable_friends entry is seeded here, so the lookup reports 401 "response data
        // is null".
        sdk.getInvitableFriends(callBack);
        GameRun.idle();
        sdk.inviteFriend("t", "m", new ArrayList<>(Arrays.asList("tk1")), callBack);
        started(game, "com.facebook.GAME_REQUEST");
        // Cancelling the game request dialog gives 403 "invite friend onCancel".
        answer(game, Activity.RESULT_CANCELED, null);
        sdk.inviteFriend("t", "m", new ArrayList<>(Arrays.asList("tk1")), callBack);
        started(game, "com.facebook.GAME_REQUEST");
        // An OK result carrying an "error" extra is reported as 403 with the FacebookException
        // text.
        answer(game, Activity.RESULT_OK, new Intent().putExtra("error", "rate limited"));
        // After the Facebook logout the lookup fails at once with 401 "facebook account no login";
        // no idle is needed before the assertion.
        LoginManager.getInstance().logOut();
        sdk.getInvitableFriends(callBack);
        assertEquals(Arrays.asList(failure(401, "response data is null"), failure(403, "invite friend onCancel"),
                failure(403, "invite friend error: com.facebook.FacebookException: rate limited"),
                failure(401, "facebook account no login")), results);
    }

    @Test
    public void shareRejectsAnEmptyUrlAndReportsCancelAndError() throws Exception {
        FanRen game = launch(null);
        // An empty or null content URL fails with code 302 before any dialog is started.
        sdk.facebookShare("Title", "", "Desc", null, callBack);
        sdk.facebookShare("Title", null, "Desc", null, callBack);
        assertFalse(dialogStarted(game));
        // Empty title and description still open the dialog once a URL is given; the empty title
        // is not passed as content_title.
        sdk.facebookShare("", "https://game.example/s", "", null, callBack);
        Intent share = started(game, "com.facebook.SHARE");
        assertNull(share.getStringExtra("content_title"));
        // Cancel is expected as "301 null".
        answer(game, Activity.RESULT_CANCELED, null);
        sdk.facebookShare("T", "https://game.example/s", "D", null, callBack);
        started(game, "com.facebook.SHARE");
        // An error result is reported with the same code and message as a missing URL, not with
        // the error text.
        answer(game, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        String empty = failure(302, "contentUrl 不能为空");
        assertEquals(Arrays.asList(empty, empty, "301 null", empty), results);
    }

    private static String failure(int code, String msg) throws Exception {
        // Builds the text of a failed callback. For example, failure(401, "user no login") gives
        // 401 FacebookResult{result={"msg":"user no login"}}.
        return code + " FacebookResult{result=" + new JSONObject().put("msg", msg) + "}";
    }

    /** Launches the game as the launcher (null) or an app link with this target URL would. */
    private static FanRen launch(String appLinkTarget) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With a target URL the intent becomes ACTION_VIEW carrying a Bundle under
        // "al_applink_data" with the URL as "target_url".
        if (appLinkTarget != null) {
            Bundle appLink = new Bundle();
            appLink.putString("target_url", appLinkTarget);
            intent = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink);
        }
        // setup() runs the activity through create, start and resume; the permission answer and
        // idle then let the game finish its start-up.
        FanRen game = Robolectric.buildActivity(FanRen.class, intent).setup().get();
        GameRun.answerPermissions(game, true);
        GameRun.idle();
        return game;
    }

    private static AccountIndexActivity openLogin(FanRen game) {
        // Has the game ask for login, waits for the account screen it starts, and ticks the
        // protocol confirmation so the login buttons act.
        UserSystemManager.login();
        GameRun.idle();
        AccountIndexActivity login = GameRun.child(game, AccountIndexActivity.class);
        login.findViewById(R.id.protocol_confirm).performClick();
        return login;
    }

    private static void facebookLogin(FanRen game, String userId) {
        AccountIndexActivity login = openLogin(game);
        login.findViewById(R.id.facebook_img).performClick();
        // The Facebook button must start a login intent for result; it is answered OK with the
        // user id and a token of the form "token-" plus the id.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", started.intent.getAction());
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("user_id", userId).putExtra("access_token", "token-" + userId));
        // Waits until the account screen finishes, then hands its result back to the game
        // activity.
        GameRun.idleUntil(login::isFinishing);
        GameRun.returnResult(game, login);
    }

    private static boolean dialogStarted(FanRen game) {
        // Peeks instead of taking, so the queue of started intents is left unchanged for later
        // checks.
        ShadowActivity.IntentForResult last = shadowOf(game).peekNextStartedActivityForResult();
        return last != null && last.intent.getAction().startsWith("com.facebook.");
    }

    private static Intent started(FanRen game, String action) {
        // Takes the next for-result intent and requires request code 1, the code that answer()
        // replies on.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        assertEquals(1, started.requestCode);
        return started.intent;
    }

    /** The Facebook app's answer to the dialog, delivered to the game activity for request code 1. */
    private static void answer(FanRen game, int resultCode, Intent data) {
        // Idles after delivery so the callback has added its entry to results before the caller
        // asserts.
        shadowOf(game).callOnActivityResult(1, resultCode, data);
        GameRun.idle();
    }
}
