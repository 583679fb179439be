/*
 * Robolectric tests of the game activity's shell behaviour: a refused permission, the back key and
 * exit screen, the text input panel, push messages in the foreground and background, and the
 * static queries the game makes. Tests that end the process run inside exitStatus, which installs
 * a SecurityManager that turns System.exit into an ExitTrapped exception carrying the status, and
 * restores the previous manager afterwards. pressBack advances the main looper clock before each
 * press, so the gaps between presses are controlled time, which the back tests use to check the
 * spacing rule. push and setImportance feed broadcasts and a process list through the
 * application's shadows.
 */
package com.ellevo.wyfx.jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;
import com.velvonex.sdk.R;
import com.velvonex.sdk.ui.account.ExitActivity;
import com.veltevio.FRBaseActivity;
import com.veltevio.jni.notification.PushNotificationCenter;
import com.veltevio.jni.usersystem.UserSystemConfig.USPayType;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.veltevio.view.textinput.TextInputPanel;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Permission denial, the back key and exit, text input, push, the game's queries. */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    private Application app;

    @Before
    public void setUp() {
        GameRun.begin();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aDeniedPermissionEndsTheGameThroughItsDialog() {
        // CAMERA and RECORD_AUDIO are granted up front, so the chain starts at storage, and that
        // request is then denied.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        FanRen game = Robolectric.buildActivity(FanRen.class).setup().get();
        assertEquals(1, GameRun.answerPermissions(game, false));

        // The denial stops the chain before READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are asked,
        // so code 90003 is the only recorded request.
        assertEquals(Collections.singletonList("90003:" + Manifest.permission.READ_EXTERNAL_STORAGE), GameRun.requested);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // No user system is created after a denial.
        assertNull(UserSystemManager.sharedInstance().getUserSystem());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您拒绝了游戏所需权限，无法继续游戏!", shadowOf(dialog).getMessage().toString());
        // The dialog's positive button has to call System.exit(0); exitStatus returns that status
        // instead of letting the JVM stop.
        assertEquals(Integer.valueOf(0), exitStatus(() -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            GameRun.idle();
        }));
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backThenExitClosesTheGameAfterTheTicksAndLaterBackDoesNothing() {
        FanRen game = GameRun.launchGranted();
        // Waiting 1000 ms first puts this press outside any earlier spacing window, so it opens
        // the exit screen.
        pressBack(game, 1000);
        ExitActivity exit = GameRun.child(game, ExitActivity.class);
        long start = System.nanoTime();
        // An array so the lambda can write to it; it starts true so the assert fails unless the
        // check ran and found no exit screen.
        boolean[] reopened = {true};
        assertEquals(Integer.valueOf(0), exitStatus(() -> {
            exit.findViewById(R.id.exit_confirm).performClick();
            // Hands the confirmed exit screen's result back to the game, which starts the
            // shutdown.
            GameRun.returnResult(game, exit);
            // A back press 600 ms later must not reopen the exit screen while the shutdown is
            // under way.
            pressBack(game, 600);
            reopened[0] = exitScreenStarted(game);
            // The condition is never true, so this keeps running posted work until the delayed
            // System.exit throws ExitTrapped out of it.
            GameRun.idleUntil(() -> false);
        }));
        // At least 800 ms pass between the confirm click and the exit, which is more than the 600
        // ms back press accounts for.
        assertTrue(System.nanoTime() - start >= 800_000_000L);
        assertFalse(reopened[0]);
        // On exit the push centre is told the game is in the background.
        assertTrue(PushNotificationCenter.getInstance().isInBackstage());
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cancelOrBackKeepsPlayingAndPressesWithin500msAreSwallowed() {
        FanRen game = GameRun.launchGranted();
        pressBack(game, 1000);
        ExitActivity exit = GameRun.child(game, ExitActivity.class);
        exit.findViewById(R.id.exit_cancel).performClick();
        GameRun.returnResult(game, exit);

        // 400 ms after the press that opened the first exit screen is inside the window, so this
        // press is swallowed.
        pressBack(game, 400);
        assertFalse(exitScreenStarted(game));
        // This brings the gap to 500 ms, so the swallowed press did not restart the count and a
        // gap of exactly 500 ms is let through.
        pressBack(game, 100);
        ExitActivity again = GameRun.child(game, ExitActivity.class);
        // Back on the exit screen itself finishes it with status_code 15.
        pressBack(again, 0);
        assertTrue(again.isFinishing());
        assertEquals(15, shadowOf(again).getResultIntent().getIntExtra("status_code", 0));
        GameRun.returnResult(game, again);

        // Again exactly 500 ms after the last accepted press, so a new exit screen opens while the
        // game keeps running.
        pressBack(game, 500);
        GameRun.child(game, ExitActivity.class);
        assertFalse(game.isFinishing());
        assertFalse(PushNotificationCenter.getInstance().isInBackstage());
    }

    @Test
    public void theTextInputPanelHandsTheTypedTextToTheGame() {
        GameRun.launchGranted();
        // The 8 caps the text: the 19-character name typed below reaches the game as its first 8
        // characters, Zhang Sa.
        FRBaseActivity.showTextInput("Hero", "Your name", 8, false);
        GameRun.idle();
        TextInputPanel panel = (TextInputPanel) ShadowDialog.getLatestDialog();
        EditText box = panel.getEditText();
        assertTrue(panel.isShowing());
        assertEquals("Hero", box.getText().toString());
        assertEquals("Your name", box.getHint().toString());

        box.setText("Zhang San the Great");
        // IME_ACTION_DONE submits the text to native code and closes the panel.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        GameRun.idle();
        assertTrue(GameRun.out.indexOf("[native] TextInputPanel.nativeTextInputFinished Zhang Sa\n") >= 0);
        assertFalse(panel.isShowing());
    }

    @Test
    public void textInputTypesApplyToThePanelAndCloseSendsNothing() {
        GameRun.launchGranted();
        FRBaseActivity.showTextInput("", "Amount", 0, true);
        GameRun.idle();
        TextInputPanel panel = (TextInputPanel) ShadowDialog.getLatestDialog();
        EditText box = panel.getEditText();
        // Return type 2 maps to IME_ACTION_SEND and input type 2 to a signed number, as the
        // asserts below pin down.
        FRBaseActivity.setTextInputReturnType(2);
        FRBaseActivity.setTextInputInputType(2);
        assertEquals(2, FRBaseActivity.getTextInputReturnType());
        assertEquals(EditorInfo.IME_ACTION_SEND, box.getImeOptions());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, box.getInputType());
        assertEquals(5, box.getMaxLines());

        box.setText("120");
        // Closing submits nothing, so the typed 120 never reaches native code.
        FRBaseActivity.closeTextInput();
        GameRun.idle();
        assertFalse(panel.isShowing());
        assertEquals(-1, GameRun.out.indexOf("nativeTextInputFinished"));
    }

    @Test
    public void aStoredPushIsShownOnResumeUntilConfirmedAndTheBackgroundUsesTheStatusBar() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty alert comes first; every dialog checked below shows only the later, non-empty
        // text.
        push("");
        push("Double XP tonight");
        // stored before launch: the first resume comes while the permissions are still asked
        ActivityController<FanRen> run = Robolectric.buildActivity(FanRen.class).setup();
        GameRun.answerPermissions(run.get(), true);
        // Pushes stored before launch are not posted to the status bar.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The first resume after the permissions are answered shows the stored text in a Notice
        // dialog.
        run.pause().resume();
        GameRun.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Double XP tonight", shadowOf(dialog).getMessage().toString());
        // Until it is confirmed, the same message shows again on each resume.
        run.pause().resume();
        GameRun.idle();
        AlertDialog shownAgain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Double XP tonight", shadowOf(shownAgain).getMessage().toString());
        shownAgain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        assertFalse(shownAgain.isShowing());
        // Once confirmed the message is gone, so a further resume opens no new dialog and the
        // latest one is still the old one.
        run.pause().resume();
        GameRun.idle();
        assertSame(shownAgain, ShadowAlertDialog.getLatestAlertDialog());

        // With the process reported as foreground, stopping the activity does not count as going
        // to the background.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        run.pause().stop();
        assertFalse(PushNotificationCenter.getInstance().isInBackstage());
        run.restart().resume();

        // Cached importance makes this stop count as the background, so the next push goes to the
        // status bar instead of a dialog.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        run.pause().stop();
        push("Boss fight at 8");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Boss fight at 8", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Coming back to the foreground clears the notification and shows the same message as a
        // dialog on resume.
        run.restart().resume();
        GameRun.idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(PushNotificationCenter.getInstance().isInBackstage());
        assertEquals("Boss fight at 8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theGameQueriesAnswerFromTheUserSystemAndTheStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FanRen game = GameRun.launchGranted();

        // One slot per pay type before kPayTypeMaxCount, and every slot is -1 in this setup.
        int[] payTypes = UserSystemManager.getSupportPayType();
        assertEquals(USPayType.kPayTypeMaxCount.ordinal(), payTypes.length);
        for (int type : payTypes) {
            assertEquals(-1, type);
        }
        assertFalse(UserSystemManager.hasUserCenter());
        assertEquals("18", UserSystemManager.getRealAgent());

        String sd = Environment.getExternalStorageDirectory().getPath();
        assertEquals(sd, game.getSDPath());
        String resources = game.getAbsolutePathOnExternalStorage();
        // The folder name joins a prefix, the package name and _res under the SD root, and the
        // call creates it.
        assertEquals(sd + "/wyfx_jt_com.ellevo.wyfx.jt_res/", resources);
        assertTrue(new File(resources).isDirectory());
        // Once storage is unmounted, the SD path falls back to the app's files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(game.getFilesDir().getPath(), game.getSDPath());

        assertEquals("我欲封仙", game.getAppName());
        game.setAppName("凡人修仙传");
        assertEquals("凡人修仙传", game.getAppName());
        // An empty name is not stored and the default comes back instead.
        game.setAppName("");
        assertEquals("我欲封仙", game.getAppName());
    }

    private static void pressBack(Activity activity, long afterMillis) {
        // Advances the main looper clock first, so afterMillis is the gap since the previous
        // press; the down and up events are then sent as a real key press would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GameRun.idle();
    }

    private static boolean exitScreenStarted(Activity game) {
        // Uses peek so the check does not consume the started intent.
        ShadowActivity.IntentForResult next = shadowOf(game).peekNextStartedActivityForResult();
        // An intent without a component cannot be the exit screen, so it is ruled out before the
        // class name is compared.
        return next != null && next.intent.getComponent() != null
                && ExitActivity.class.getName().equals(next.intent.getComponent().getClassName());
    }

    private void push(String alert) {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_ALERT, alert));
        GameRun.idle();
    }

    private void setImportance(int importance) {
        // A single-entry process list for this app's pid; the push test shows this importance
        // decides whether a stop counts as going to the background.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** Runs the action with System.exit trapped; the exit status, or null when it did not exit. */
    private static Integer exitStatus(Runnable action) {
        // Kept so the finally block can restore it even when the action throws.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads allow everything, so only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
        try {
            action.run();
            // A normal return means the action never called System.exit.
            return null;
        } catch (RuntimeException e) {
            // Walks the cause chain, since the trapped exit can arrive wrapped in another
            // RuntimeException.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitTrapped) {
                    return ((ExitTrapped) t).status;
                }
            }
            // Any other failure is rethrown unchanged.
            throw e;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Extends SecurityException, the exception checkExit throws to refuse an exit, and is
     * unchecked so it can pass through Runnable.run.
     */
    private static final class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }
}
