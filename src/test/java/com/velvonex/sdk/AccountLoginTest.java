/*
 * Tests the game's and the SDK's login paths under Robolectric: the game's login bridge, SDK init,
 * the index's agreement and guest login, account login, registration and forgotten password. setUp
 * only calls GameRun.begin, and each test launches the game itself when it needs one; the init
 * test uses a bare host activity instead. Login callbacks append to codes and results in call
 * order, and the checks compare them with SdkServer's account records. Input goes in through
 * GameRun.type, and validation or server messages are read back as toasts with tapForToast.
 */
package com.velvonex.sdk;

import static com.ellevo.wyfx.jt.GameRun.tap;
import static com.ellevo.wyfx.jt.GameRun.tapForToast;
import static com.ellevo.wyfx.jt.GameRun.text;
import static com.ellevo.wyfx.jt.GameRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.veltevio.jni.usersystem.implement.UserSystem;
import com.velvonex.sdk.framework.VelvonexSDK;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.ui.account.AccountAutoLoginActivity;
import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.velvonex.sdk.ui.account.AccountLoginActivity;
import com.velvonex.sdk.ui.account.AccountRegistActivity;
import com.velvonex.sdk.ui.account.ForgetPasswordActivity;
import com.velvonex.sdk.ui.widget.ProtocolDialog;
import com.velvonex.sdk.utils.Cryptography;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.server.SdkServer;

/** The game's login, SDK init, the index, account login, register, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * Filled by record. The init test also adds init codes here, so in that test the list mixes
     * login and init answers in call order.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<LoginResult> results = new ArrayList<>();
    /**
     * Stays null until a test launches the game; openLogin and the child lookups need it to be
     * set.
     */
    private FanRen game;

    @Before
    public void setUp() {
        GameRun.begin();
    }

    @Test
    public void gameLoginSendsTheServersTokenToNative() {
        SdkServer.addAccount("ann@example.com", Cryptography.md5("secret12"));
        game = GameRun.launchGranted();
        // The game-side login opens the SDK index as a child screen of the game.
        UserSystemManager.login();
        GameRun.idle();
        Activity login = loginScreen(GameRun.child(game, AccountIndexActivity.class));
        type(login, R.id.velvonex_login_username, "ann@example.com");
        // Before the password is typed, the missing password is caught and the screen stays open.
        assertEquals("Please enter a password", tapForToast(login, R.id.account_login));
        type(login, R.id.velvonex_login_password, "secret12");
        finishAndReturn(login, R.id.account_login);
        // Success shows up only as a captured output line: the native callback with 0 0 and JSON
        // whose session_id is the server's temp token.
        GameRun.awaitOut("[native] UserSystemCallback.nativeCallback 0 0 {\"us_type\":\"xmandroid\",\"session_id\":\""
                + SdkServer.account("ann@example.com").tmpToken + "\"}");
    }

    @Test
    public void gameLoginBeforeSdkInitSucceededSendsNothing() {
        game = GameRun.launchGranted();
        ((UserSystem) UserSystemManager.sharedInstance().getUserSystem()).setInitResult(false);
        UserSystemManager.login();
        GameRun.idle();
        // Drains every activity started for result. None may name a component, which shows that no
        // SDK screen was opened.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
            assertNull(r.intent.getComponent());
        }
        // The refusal is only logged under the cocos2d-x debug tag, and no native callback is
        // written.
        assertTrue(ShadowLog.getLogsForTag("cocos2d-x debug(java)").stream().anyMatch(l -> l.msg.equals("尚未初始化成功")));
        assertFalse(GameRun.out.indexOf("nativeCallback") >= 0);
    }

    @Test
    public void initAsksPermissionsReadsMetaDataAnswers100AndRefusesANullContext() {
        // A bare activity serves as host, so init runs without the game.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Meta data comes from Robolectric's package info. The VELVONEX_DEBUG flag set here is
        // what getDebugModel reports below, and finally clears it whatever the assertions do.
        Bundle meta = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData;
        meta.putBoolean("VELVONEX_DEBUG", true);
        try {
            ISDKInterfaces sdk = VelvonexSDK.newInstance();
            // Calling login before init answers code 1 with a not-initialized message; it is
            // recorded first.
            sdk.login(this::record);
            // Init answers 100 for each call with a context, the repeat included, and 101 for a
            // null context. With the login's 1 first, the list reads 1, 100, 100, 101.
            sdk.init(host, (code, r) -> codes.add(code));
            sdk.init(host, (code, r) -> codes.add(code));
            sdk.init(null, (code, r) -> codes.add(code));
            assertEquals(Arrays.asList(1, 100, 100, 101), codes);
            assertEquals("sdk not init yet", results.get(0).getMessage());
            // Init asks for these three permissions in this order, with request code 1.
            ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
            assertEquals(1, asked.requestCode);
            assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECEIVE_SMS), Arrays.asList(asked.requestedPermissions));
            assertEquals("100", sdk.getAppId());
            assertEquals("google", sdk.getChannelId());
            assertTrue(sdk.getDebugModel());
        } finally {
            meta.putBoolean("VELVONEX_DEBUG", false);
        }
    }

    @Test
    public void indexNeedsTheAgreementThenCreatesAGuestAndLogsTheSavedGuestInAgain() {
        game = GameRun.launchGranted();
        Activity index = openLogin(AccountIndexActivity.class);
        // Without the agreement, the guest and Facebook buttons only show a toast.
        assertEquals("Please agree to the User Agreement first", tapForToast(index, R.id.fastlogin_img));
        assertEquals("Please agree to the User Agreement first", tapForToast(index, R.id.facebook_img));
        // Opening the agreement text and closing its dialog also ticks the box, so no extra tap is
        // needed before the guest login.
        tap(index, R.id.protocol_text);
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol instanceof ProtocolDialog);
        protocol.findViewById(R.id.protocol_close).performClick();
        assertFalse(protocol.isShowing());
        assertTrue(((CheckBox) index.findViewById(R.id.protocol_confirm)).isChecked());
        String welcome = guestWelcome(index);
        String guest = results.get(0).getUserInfo().getUserName();
        // The welcome names the generated guest user, and the server marks that account as a
        // guest.
        assertEquals("You are playing as " + guest + ". Bind an e-mail later to keep this account.", welcome);
        assertTrue(SdkServer.account(guest).guest);

        // After switching account, the new index screen needs the box ticked again.
        tap(openLogin(AccountAutoLoginActivity.class), R.id.switch_account);
        index = GameRun.child(game, AccountIndexActivity.class);
        tap(index, R.id.protocol_confirm);
        // The saved guest logs in again instead of a new one being made. The welcome text is the
        // same, and the second result carries the server's password hash and token.
        assertEquals(welcome, guestWelcome(index));
        assertEquals(Arrays.asList(0, 0), codes);
        assertEquals(SdkServer.account(guest).password, results.get(1).getUserInfo().getPassword());
        assertEquals(SdkServer.account(guest).tmpToken, results.get(1).getUserInfo().getTempToken());
    }

    @Test
    public void accountLoginChecksTheFieldsShowsTheServersMessageAndSavesTheMd5Password() {
        SdkServer.addAccount("ann@example.com", Cryptography.md5("secret12"));
        game = GameRun.launchGranted();
        Activity login = loginScreen(openLogin(AccountIndexActivity.class));
        // With both fields empty, the e-mail is checked first.
        assertEquals("Please enter your e-mail", tapForToast(login, R.id.account_login));
        type(login, R.id.velvonex_login_username, "ann@example.com");
        // A blank password counts as empty. The padded right password below succeeds, so input is
        // trimmed before it is checked.
        type(login, R.id.velvonex_login_password, "   ");
        assertEquals("Please enter a password", tapForToast(login, R.id.account_login));
        type(login, R.id.velvonex_login_password, "secret13");
        // A wrong password shows the server's message and keeps the screen open.
        assertEquals("wrong user name or password", tapForToast(login, R.id.account_login));
        assertFalse(login.isFinishing());
        type(login, R.id.velvonex_login_password, " secret12 ");
        finishAndReturn(login, R.id.account_login);
        assertEquals(Arrays.asList(0), codes);
        assertEquals(SdkServer.account("ann@example.com").tmpToken, results.get(0).getUserInfo().getTempToken());
        // Saved user info is JSON in the velvonex_file preferences, and it holds the md5 of the
        // password, not the typed text.
        String saved = game.getSharedPreferences("velvonex_file", Context.MODE_PRIVATE).getString("velvonex_user_info", "");
        assertTrue(saved, saved.contains("\"password\":\"" + Cryptography.md5("secret12") + "\""));
        // The saved account is what the auto-login screen shows at the next login.
        assertEquals("Current account: ann@example.com", text(openLogin(AccountAutoLoginActivity.class), R.id.current_account));
    }

    @Test
    public void registerChecksEachFieldInOrderRefusesATakenNameAndLogsInAtOnce() {
        SdkServer.addAccount("taken@example.com", Cryptography.md5("other123"));
        game = GameRun.launchGranted();
        tap(loginScreen(openLogin(AccountIndexActivity.class)), R.id.account_regist);
        Activity regist = GameRun.child(game, AccountRegistActivity.class);
        // Rows of name, password, confirmation and expected toast. Each row passes every earlier
        // check and fails the next: empty e-mail, bad e-mail, empty password, too short (abc12 has
        // 5 characters), an underscore, a mismatch, then the server's taken name.
        String[][] mistakes = {
                {"", "", "", "Please enter your e-mail"},
                {"bob", "abc12345", "abc12345", "Please enter a valid e-mail"},
                {"bob@example.com", "", "", "Please enter a password"},
                {"bob@example.com", "abc12", "abc12", "The password must be 6-20 letters or digits"},
                {"bob@example.com", "abc_12345", "abc_12345", "The password must be 6-20 letters or digits"},
                {"bob@example.com", "abc12345", "abc12346", "The two passwords do not match"},
                {"taken@example.com", "abc12345", "abc12345", "the user name taken@example.com is already taken"}};
        for (String[] m : mistakes) {
            fillRegist(regist, m[0], m[1], m[2]);
            // The assertion message names the row's inputs, so a failing row can be identified.
            assertEquals(m[0] + "/" + m[1] + "/" + m[2], m[3], tapForToast(regist, R.id.account_regist));
        }
        fillRegist(regist, "bob@example.com", "abc12345", "abc12345");
        // Registration logs in at once: one success callback, and the server stores the md5 of the
        // password.
        finishAndReturn(regist, R.id.account_regist);
        assertEquals(Arrays.asList(0), codes);
        assertEquals(Cryptography.md5("abc12345"), SdkServer.account("bob@example.com").password);
        assertEquals(SdkServer.account("bob@example.com").tmpToken, results.get(0).getUserInfo().getTempToken());
    }

    @Test
    public void forgotPasswordSendsACodeCountsDownAndReplacesThePassword() {
        SdkServer.addAccount("ann@example.com", Cryptography.md5("oldpass1"));
        game = GameRun.launchGranted();
        tap(loginScreen(openLogin(AccountIndexActivity.class)), R.id.forget_password);
        Activity forget = GameRun.child(game, ForgetPasswordActivity.class);
        assertEquals("Please enter your e-mail", tapForToast(forget, R.id.send_verification_code));
        type(forget, R.id.email, "ann@example.com");
        assertEquals("Verification code sent", tapForToast(forget, R.id.send_verification_code));
        Button send = forget.findViewById(R.id.send_verification_code);
        // The pattern allows 59 in case a tick passes before the check. While the countdown runs,
        // the button cannot be clicked.
        GameRun.idleUntil(() -> send.getText().toString().matches("Retry in (60|59) s"));
        assertFalse(send.isClickable());
        String code = SdkServer.codeFor("ann@example.com");
        // Confirm checks the code field first. The wrong code is tried with a valid new password,
        // so only the code can fail.
        assertEquals("Please enter the verification code", tapForToast(forget, R.id.confirm));
        type(forget, R.id.verification_code, "0" + code);
        type(forget, R.id.new_password, "newpass1");
        assertEquals("wrong verification code", tapForToast(forget, R.id.confirm));
        type(forget, R.id.verification_code, code);
        // On success the screen closes back to account login. There the old password is refused
        // and the new one works.
        assertEquals("Password changed", tapForToast(forget, R.id.confirm));

        Activity login = GameRun.child(game, AccountLoginActivity.class);
        type(login, R.id.velvonex_login_username, "ann@example.com");
        type(login, R.id.velvonex_login_password, "oldpass1");
        assertEquals("wrong user name or password", tapForToast(login, R.id.account_login));
        type(login, R.id.velvonex_login_password, "newpass1");
        finishAndReturn(login, R.id.account_login);
        assertEquals(Arrays.asList(0), codes);
    }

    private void record(int code, LoginResult result) {
        codes.add(code);
        results.add(result);
    }

    /**
     * Each call makes a new SDK instance and starts a login with record as its callback, then
     * returns the child screen of the given class.
     */
    private Activity openLogin(Class<? extends Activity> screen) {
        VelvonexSDK.newInstance().login(this::record);
        GameRun.idle();
        return GameRun.child(game, screen);
    }

    /**
     * Opens account login from the index's user-login button.
     */
    private Activity loginScreen(Activity index) {
        tap(index, R.id.userlogin_img);
        return GameRun.child(game, AccountLoginActivity.class);
    }

    /**
     * Does a guest login through the welcome dialog and returns the dialog's text. The wait
     * requires enter_game because an earlier dialog may still be the latest. The index is
     * finishing right after the click, without idling.
     */
    private String guestWelcome(Activity index) {
        tap(index, R.id.fastlogin_img);
        GameRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.enter_game) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String welcome = ((TextView) dialog.findViewById(R.id.result_msg)).getText().toString();
        dialog.findViewById(R.id.enter_game).performClick();
        assertTrue(index.isFinishing());
        GameRun.returnResult(game, index);
        return welcome;
    }

    /**
     * Waits until the screen finishes itself before handing its result back to the game.
     */
    private void finishAndReturn(Activity screen, int button) {
        tap(screen, button);
        GameRun.idleUntil(screen::isFinishing);
        GameRun.returnResult(game, screen);
    }

    /**
     * Overwrites all three register fields, so each mistake row starts from its own values.
     */
    private static void fillRegist(Activity regist, String name, String password, String confirm) {
        type(regist, R.id.velvonex_regist_username, name);
        type(regist, R.id.velvonex_regist_password, password);
        type(regist, R.id.velvonex_regist_password_confirm, confirm);
    }

}
