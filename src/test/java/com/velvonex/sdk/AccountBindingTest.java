/*
 * Drives the SDK's returning-user screen end to end under Robolectric. Each test first logs in
 * through the index, by password, as a guest or with a Facebook or Google sign-in. It then opens
 * login again to reach the auto-login screen and checks both what that screen shows and the
 * matching SdkServer account record. Every login callback appends its code and result to codes and
 * results in call order, so tests assert on positions in those lists. A finished screen's result
 * is handed back to the game by finishAndReturn or signIn, and platform sign-in answers are
 * injected through answer.
 */
package com.velvonex.sdk;

import static com.ellevo.wyfx.jt.GameRun.tap;
import static com.ellevo.wyfx.jt.GameRun.tapForToast;
import static com.ellevo.wyfx.jt.GameRun.text;
import static com.ellevo.wyfx.jt.GameRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.velvonex.sdk.framework.VelvonexSDK;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.account.AccountAutoLoginActivity;
import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.velvonex.sdk.ui.account.AccountLoginActivity;
import com.velvonex.sdk.ui.account.BindEmailActivity;
import com.velvonex.sdk.ui.account.ForgetPasswordActivity;
import com.velvonex.sdk.utils.Cryptography;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.SdkServer;

/** The returning user's screen, binding an e-mail, Facebook and Google. */
@RunWith(RobolectricTestRunner.class)
public class AccountBindingTest {
    /**
     * One entry per login callback, in call order, so codes[i] and results[i] come from the same
     * call. Binding an e-mail or a platform adds nothing here, and neither does a failed continue,
     * which is why the bind tests expect only the logins' zeros.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<LoginResult> results = new ArrayList<>();
    /**
     * Launched fresh before each test; child screens are looked up from it and results are handed
     * back to it.
     */
    private FanRen game;

    @Before
    public void setUp() {
        GameRun.begin();
        // Started with each permission granted, so no permission prompt interrupts the screens
        // below.
        game = GameRun.launchGranted();
    }

    @Test
    public void returningUserSeesTheServersBindingsAndContinuesWithTheSavedPassword() {
        // The server keeps the md5 of the password. Calling addAccount again with the same name
        // later replaces that hash.
        SdkServer.addAccount("ann@example.com", Cryptography.md5("secret12"));
        passwordLogin(openLogin(AccountIndexActivity.class), "ann@example.com", "secret12");
        // A login made after a saved one opens the auto-login screen instead of the index.
        Activity auto = openLogin(AccountAutoLoginActivity.class);
        assertEquals("Current account: ann@example.com", text(auto, R.id.current_account));
        // The binding lines fill in only after the screen has opened, so the test idles until the
        // server's e-mail shows rather than reading it at once.
        GameRun.idleUntil(() -> text(auto, R.id.bind_email_status).equals("Bound e-mail: ann@example.com"));
        assertEquals("Not bound", text(auto, R.id.bind_facebook_status));
        // With an e-mail bound, the bind-now button is hidden; the guest test sees it while the
        // status is Not bound.
        assertEquals(View.GONE, auto.findViewById(R.id.bind_email_now).getVisibility());
        // Forgot-password is opened and closed; the auto-login screen is looked up again
        // afterwards and must still work.
        tap(auto, R.id.forget_password);
        tap(GameRun.child(game, ForgetPasswordActivity.class), R.id.close);
        Activity back = GameRun.child(game, AccountAutoLoginActivity.class);
        // Changing the server's hash makes the saved password stale. Continue then fails with the
        // server's message, and no callback entry is added.
        SdkServer.addAccount("ann@example.com", Cryptography.md5("changed1"));
        assertEquals("wrong user name or password", tapForToast(back, R.id.continue_game));
        // Restoring the hash lets the same screen continue. The second result carries the server's
        // current temp token.
        SdkServer.addAccount("ann@example.com", Cryptography.md5("secret12"));
        finishAndReturn(back, R.id.continue_game);
        // Two zeros: one for the password login and one for the successful continue, because the
        // failed continue recorded nothing.
        assertEquals(Arrays.asList(0, 0), codes);
        assertEquals(SdkServer.account("ann@example.com").tmpToken, results.get(1).getUserInfo().getTempToken());
    }

    @Test
    public void platformUsersContinueByOpenIdAndSwitchAccountGoesBackToTheIndex() {
        Activity index = openLogin(AccountIndexActivity.class);
        // The agreement box must be ticked before any sign-in button acts; without it the index
        // only shows a toast.
        tap(index, R.id.protocol_confirm);
        // A Facebook answer carries user_id and access_token extras.
        signIn(index, R.id.facebook_img, new Intent().putExtra("user_id", "fb-1").putExtra("access_token", "t1"));
        finishAndReturn(openLogin(AccountAutoLoginActivity.class), R.id.continue_game);
        // Continuing as a Facebook user reports user type 2 with the same user name the sign-in
        // produced.
        assertEquals(2, results.get(1).getUserInfo().getUserType());
        assertEquals(results.get(0).getUserInfo().getUserName(), results.get(1).getUserInfo().getUserName());

        // Switch account opens a new index screen, so the agreement box has to be ticked again
        // there.
        tap(openLogin(AccountAutoLoginActivity.class), R.id.switch_account);
        index = GameRun.child(game, AccountIndexActivity.class);
        tap(index, R.id.protocol_confirm);
        signIn(index, R.id.google_img, google("g-1", "gina@example.com"));
        Activity auto = openLogin(AccountAutoLoginActivity.class);
        // For a Google user, the current-account line shows the e-mail from the Google answer.
        assertEquals("Current account: gina@example.com", text(auto, R.id.current_account));
        finishAndReturn(auto, R.id.continue_game);
        // Four zeros: for each platform, one from the sign-in and one from continue.
        assertEquals(Arrays.asList(0, 0, 0, 0), codes);
        // Google users are type 3, and the server record stores the Google id under the reported
        // user name.
        assertEquals(3, results.get(3).getUserInfo().getUserType());
        String name = results.get(3).getUserInfo().getUserName();
        assertEquals(results.get(2).getUserInfo().getUserName(), name);
        assertEquals("g-1", SdkServer.account(name).googleId);
        assertEquals(SdkServer.account(name).tmpToken, results.get(3).getUserInfo().getTempToken());
    }

    @Test
    public void guestBindsAnEmailWithTheMailedCode() {
        Activity index = openLogin(AccountIndexActivity.class);
        tap(index, R.id.protocol_confirm);
        tap(index, R.id.fastlogin_img);
        // The latest dialog may not yet be the welcome one, so the wait also requires it to have
        // the enter_game button.
        GameRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.enter_game) != null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        // Entering the game finishes the index. Its result is then handed to the game, which fills
        // results[0].
        welcome.findViewById(R.id.enter_game).performClick();
        GameRun.returnResult(game, index);
        String guest = results.get(0).getUserInfo().getUserName();
        Activity auto = openLogin(AccountAutoLoginActivity.class);
        // A guest has no e-mail, so the status settles on Not bound and the bind-now button is
        // shown.
        GameRun.idleUntil(() -> text(auto, R.id.bind_email_status).equals("Not bound"));
        tap(auto, R.id.bind_email_now);
        Activity bind = GameRun.child(game, BindEmailActivity.class);
        // An address without a domain suffix is refused with a prompt, and no code is sent.
        type(bind, R.id.email, "gus@example");
        assertEquals("Please enter a valid e-mail", tapForToast(bind, R.id.send_verification_code));
        type(bind, R.id.email, "gus@example.com");
        assertEquals("Verification code sent", tapForToast(bind, R.id.send_verification_code));
        // The send button becomes a countdown. The pattern accepts 60 or 59 because a second may
        // tick before the check.
        GameRun.idleUntil(() -> text(bind, R.id.send_verification_code).matches("Retry in (60|59) s"));
        assertEquals("Please enter the verification code", tapForToast(bind, R.id.confirm));
        // The code SdkServer mailed. Putting a 0 in front makes a wrong code for the negative
        // case; for example, 1234 becomes 01234.
        String code = SdkServer.codeFor("gus@example.com");
        type(bind, R.id.verification_code, "0" + code);
        assertEquals("wrong verification code", tapForToast(bind, R.id.confirm));
        type(bind, R.id.verification_code, code);
        // The right code binds the e-mail and returns to the auto-login screen, where the status
        // then shows the new address.
        assertEquals("E-mail bound", tapForToast(bind, R.id.confirm));
        Activity after = GameRun.child(game, AccountAutoLoginActivity.class);
        GameRun.idleUntil(() -> text(after, R.id.bind_email_status).equals("Bound e-mail: gus@example.com"));
        // Binding an e-mail turns the guest into a regular account on the server.
        assertEquals("gus@example.com", SdkServer.account(guest).email);
        assertFalse(SdkServer.account(guest).guest);
        // Only the guest login is recorded, since binding calls no login callback.
        assertEquals(Arrays.asList(0), codes);
    }

    @Test
    public void platformSignInShowsCancelAndFailureThenCreatesThePlatformAccount() {
        Activity index = openLogin(AccountIndexActivity.class);
        tap(index, R.id.protocol_confirm);
        tap(index, R.id.facebook_img);
        // Each failure shows a toast on the index: a cancelled Facebook answer, an OK answer whose
        // error extra is shown as given, and a cancelled Google answer. The index stays open for
        // another try.
        assertEquals("facebook login cancel", answerForToast(index, Activity.RESULT_CANCELED, null));
        tap(index, R.id.facebook_img);
        assertEquals("network is down", answerForToast(index, Activity.RESULT_OK, new Intent().putExtra("error", "network is down")));
        tap(index, R.id.google_img);
        assertEquals("google login fail", answerForToast(index, Activity.RESULT_CANCELED, null));
        assertFalse(index.isFinishing());
        // A Facebook answer with an unused open id creates a server account that holds that id.
        signIn(index, R.id.facebook_img, new Intent().putExtra("user_id", "fb-2").putExtra("access_token", "t2"));
        assertEquals(Arrays.asList(0), codes);
        String name = results.get(0).getUserInfo().getUserName();
        assertEquals("fb-2", SdkServer.account(name).facebookId);
        assertEquals(2, results.get(0).getUserInfo().getUserType());
        assertEquals(SdkServer.account(name).tmpToken, results.get(0).getUserInfo().getTempToken());
    }

    @Test
    public void bindAddsFacebookAndGoogleOpenIdsToTheCurrentAccount() {
        SdkServer.addAccount("ann@example.com", Cryptography.md5("secret12"));
        Activity index = openLogin(AccountIndexActivity.class);
        tap(index, R.id.protocol_confirm);
        // fb-7 is tied to its own new account before the test switches to the password user.
        signIn(index, R.id.facebook_img, new Intent().putExtra("user_id", "fb-7"));
        tap(openLogin(AccountAutoLoginActivity.class), R.id.switch_account);
        passwordLogin(GameRun.child(game, AccountIndexActivity.class), "ann@example.com", "secret12");

        Activity refused = openLogin(AccountAutoLoginActivity.class);
        // Binding fb-7 to the password account is refused because another user already holds it.
        tap(refused, R.id.bind_facebook_now);
        assertEquals("this platform account is already bound to another user",
                answerForToast(refused, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-7")));
        // after a failed bind, continue still logs in
        finishAndReturn(refused, R.id.continue_game);

        // A fresh auto-login screen binds unused open ids. Each bind shows a dialog that closes
        // when it is done, hence the waits.
        Activity auto = openLogin(AccountAutoLoginActivity.class);
        tap(auto, R.id.bind_facebook_now);
        answer(auto, Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-9"));
        GameRun.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("fb-9", SdkServer.account("ann@example.com").facebookId);
        tap(auto, R.id.bind_google_now);
        answer(auto, Activity.RESULT_OK, google("g-9", "ann@gmail.example"));
        GameRun.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("g-9", SdkServer.account("ann@example.com").googleId);
        // Binding keeps the screen open. The three zeros come from the Facebook sign-in, the
        // password login and the continue.
        assertFalse(auto.isFinishing());
        assertEquals(Arrays.asList(0, 0, 0), codes);
        // Reopened, the screen reads both platforms as Bound and hides the Facebook bind button.
        Activity after = openLogin(AccountAutoLoginActivity.class);
        GameRun.idleUntil(() -> text(after, R.id.bind_google_status).equals("Bound"));
        assertEquals("Bound", text(after, R.id.bind_facebook_status));
        assertEquals(View.GONE, after.findViewById(R.id.bind_facebook_now).getVisibility());
    }

    /**
     * Login callback given by openLogin; it appends to both lists together so their indexes stay
     * paired.
     */
    private void record(int code, LoginResult result) {
        codes.add(code);
        results.add(result);
    }

    /**
     * Each call starts a login through a new SDK instance with record as its callback. It idles so
     * the next screen starts, then returns the child screen of the given class.
     */
    private Activity openLogin(Class<? extends Activity> screen) {
        VelvonexSDK.newInstance().login(this::record);
        GameRun.idle();
        return GameRun.child(game, screen);
    }

    /**
     * Taps the index's account-login button, fills in the name and plain password, and submits;
     * the screen finishes on success.
     */
    private void passwordLogin(Activity index, String name, String password) {
        tap(index, R.id.userlogin_img);
        Activity login = GameRun.child(game, AccountLoginActivity.class);
        type(login, R.id.velvonex_login_username, name);
        type(login, R.id.velvonex_login_password, password);
        finishAndReturn(login, R.id.account_login);
    }

    /**
     * Waits for the screen to finish itself, which may take several idle passes, and only then
     * hands its result to the game.
     */
    private void finishAndReturn(Activity screen, int button) {
        tap(screen, button);
        GameRun.idleUntil(screen::isFinishing);
        GameRun.returnResult(game, screen);
    }

    /**
     * Like finishAndReturn, except that the tap starts a platform sign-in, whose OK answer is
     * injected before waiting.
     */
    private void signIn(Activity screen, int button, Intent result) {
        tap(screen, button);
        answer(screen, Activity.RESULT_OK, result);
        GameRun.idleUntil(screen::isFinishing);
        GameRun.returnResult(game, screen);
    }

    /**
     * A Google answer carries id, email and display_name extras.
     */
    private static Intent google(String id, String email) {
        return new Intent().putExtra("id", id).putExtra("email", email).putExtra("display_name", "G");
    }

    /** Hands the sign-in screen's result (Facebook's or Google's) back to the screen that started it. */
    private static void answer(Activity screen, int resultCode, Intent data) {
        // Needs the last tap to have started an activity for result. Otherwise Robolectric returns
        // null here and reading intent throws.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, resultCode, data);
        GameRun.idle();
    }

    private static String answerForToast(Activity screen, int resultCode, Intent data) {
        // Counting toasts before the answer lets the wait catch a new toast even when its text
        // repeats an earlier one.
        int before = ShadowToast.shownToastCount();
        answer(screen, resultCode, data);
        GameRun.idleUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

}
