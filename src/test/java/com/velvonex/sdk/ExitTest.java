/*
 * Exercises the exit screen reached through the game's logout and through the SDK's exit call,
 * with a freshly launched game in each test. Each call opens ExitActivity as a child screen of the
 * game. answer then presses a button or the back key, checks that the screen is finishing and
 * hands its result back. SDK exit callbacks append their codes to codes, while the game's logout
 * only logs the choice.
 */
package com.velvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ellevo.wyfx.jt.FanRen;
import com.ellevo.wyfx.jt.GameRun;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.velvonex.sdk.framework.VelvonexSDK;
import com.velvonex.sdk.ui.account.ExitActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The game's logout and the SDK's exit screen. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /**
     * Exit callback codes, in call order.
     */
    private final List<Integer> codes = new ArrayList<>();
    private FanRen game;

    @Before
    public void setUp() {
        GameRun.begin();
        game = GameRun.launchGranted();
    }

    @Test
    public void gameLogoutOpensTheExitScreenAndOnlyLogsTheAnswer() {
        // Logout runs twice so both answers are seen: confirm first, then the back key.
        UserSystemManager.logout();
        GameRun.idle();
        answer(R.id.exit_confirm);
        UserSystemManager.logout();
        GameRun.idle();
        answer(0);
        // Only lines starting with exit or continue are kept, so other cocos2d-x debug lines do
        // not affect the comparison.
        List<String> logged = ShadowLog.getLogsForTag("cocos2d-x debug(java)").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("exit") || m.startsWith("continue")).collect(Collectors.toList());
        assertEquals(Arrays.asList("exit statusCode = 14", "exit game", "exit statusCode = 15", "continue game"), logged);
        // Even after the exit answer, the game activity stays open and no native callback is
        // written.
        assertFalse(game.isFinishing());
        assertFalse(GameRun.out.indexOf("nativeCallback") >= 0);
    }

    @Test
    public void exitScreenAnswers14ForExitAnd15ForCancelOrBackAndInDebugShowsTheApiCoverageFirst() {
        // Cancel and back both answer 15; confirm answers 14.
        exit(R.id.exit_cancel);
        exit(0);
        exit(R.id.exit_confirm);
        assertEquals(Arrays.asList(15, 15, 14), codes);

        // In debug mode, the confirm tap first shows an API coverage dialog, and the screen does
        // not finish until that dialog is answered.
        VelvonexSDK.newInstance().setDebugModel(true);
        VelvonexSDK.newInstance().exit((code, r) -> codes.add(code));
        GameRun.idle();
        Activity screen = GameRun.child(game, ExitActivity.class);
        screen.findViewById(R.id.exit_confirm).performClick();
        AlertDialog coverage = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(coverage.isShowing());
        assertFalse(screen.isFinishing());
        String message = shadowOf(coverage).getMessage().toString();
        // Only the text after the marker is checked: it must list pay and uploadUserData, and it
        // must not list exit, init or onCreate.
        String missing = message.substring(message.indexOf("未接接口"));
        assertTrue(message, missing.contains("pay") && missing.contains("uploadUserData"));
        assertFalse(message, missing.contains("exit") || missing.contains("init") || missing.contains("onCreate"));
        // The positive button lets the screen finish, and the callback then gets 14.
        coverage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRun.idle();
        assertTrue(screen.isFinishing());
        GameRun.returnResult(game, screen);
        assertEquals(Arrays.asList(15, 15, 14, 14), codes);
    }

    /**
     * Runs one SDK exit and gives the given answer; 0 stands for the back key.
     */
    private void exit(int button) {
        VelvonexSDK.newInstance().exit((code, r) -> codes.add(code));
        GameRun.idle();
        answer(button);
    }

    /** Taps the button on the exit screen the game opened (0: the back key) and hands the answer back. */
    private void answer(int button) {
        Activity screen = GameRun.child(game, ExitActivity.class);
        if (button == 0) {
            screen.onBackPressed();
        } else {
            screen.findViewById(button).performClick();
        }
        assertTrue(screen.isFinishing());
        GameRun.returnResult(game, screen);
    }
}
