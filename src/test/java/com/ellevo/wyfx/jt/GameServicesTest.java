/*
 * Robolectric tests that drive the game activity through GameRun and the UserSystemManager entry
 * points, then check the effects on the statistics event list, the debug log, toasts, dialogs and
 * started intents. Every test here launches the game with GameRun.launchGranted before calling
 * into the SDK. Role upload needs a login payload with code 2022 before a role payload with code
 * 2015. Update tests serve bytes from a loopback HTTP server that the server field keeps so
 * tearDown can stop it. Picture tests feed request codes 997 and 998 into onActivityResult and
 * then wait for a crop request with code 999.
 */
package com.ellevo.wyfx.jt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ijunhai.sdk.datum.DatumInterface;
import com.sun.net.httpserver.HttpServer;
import com.veltevio.jni.usersystem.UserSystemManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The role upload, the update download, the photo crop. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    /**
     * Holds all four role fields that the first test finds again in the setPlayer event: server
     * s3, role r42, name Hero, level 12.
     */
    private static final String ROLE = "{\"unitserverid\":\"s3\",\"roleid\":\"r42\",\"rolename\":\"Hero\",\"rolelevel\":12}";

    private Application app;
    /**
     * Stays null unless serve ran, which is why tearDown checks it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        GameRun.begin();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the listener at once rather than waiting for open exchanges to
            // finish.
            server.stop(0);
        }
    }

    @Test
    public void enteringAServerUploadsTheRoleWithTheLoggedInUser() {
        GameRun.launchGranted();
        // Code 2022 carries the login result, and its name user-7 later shows up as userID in
        // setPlayer, so it has to arrive before the role call.
        UserSystemManager.extraAPI(2022, "{\"tokenKey\":\"tk-9\",\"name\":\"user-7\"}");
        // Code 2015 is the flag that uploads the role; the JSON keys map to roleID, roleName,
        // roleLevel and serverID.
        UserSystemManager.extraAPI(2015, ROLE);
        GameRun.idle();

        // Neither payload has an age or a gender, so the expected string pins the defaults the
        // upload fills in: 0 and UNKNOWN.
        assertTrue(DatumInterface.events.contains(
                "setPlayer userID=user-7 roleID=r42 roleName=Hero roleLevel=12 serverID=s3 age=0 gender=UNKNOWN"));
    }

    @Test
    public void onlyTheEnterServerFlagWithGoodJsonReachesStatistics() {
        GameRun.launchGranted();
        UserSystemManager.extraAPI(2022, "{\"tokenKey\":\"tk-9\",\"name\":\"user-7\"}");
        // Codes 444 and 1 carry a complete role but must not upload it.
        UserSystemManager.extraAPI(444, ROLE);
        UserSystemManager.extraAPI(1, ROLE);
        // The right flag with truncated JSON must be dropped.
        UserSystemManager.extraAPI(2015, "{\"roleid\":\"r42\"");
        // This JSON parses but lacks unitserverid, and it still must not produce a setPlayer
        // event.
        UserSystemManager.extraAPI(2015, "{\"roleid\":\"r42\",\"rolename\":\"Hero\",\"rolelevel\":12}");
        GameRun.idle();

        assertFalse(DatumInterface.events.stream().anyMatch(e -> e.startsWith("setPlayer")));
        // The code 1 call is still handled, as its log line shows, while none of the 2015 calls
        // here produces the second log line.
        assertTrue(ShadowLog.getLogsForTag("cocos2d-x debug(java)").stream().anyMatch(l -> l.msg.equals("创号")));
        assertFalse(ShadowLog.getLogsForTag("cocos2d-x debug(java)").stream().anyMatch(l -> l.msg.equals("进入服务器")));
    }

    @Test
    public void updateDownloadsTheApkWithProgressAndStartsTheInstaller() throws IOException {
        // A 50000-byte body that starts with the ZIP header bytes P K 3 4 and is padded with 7s,
        // so any short or truncated copy fails the byte comparison below.
        byte[] apk = new byte[50000];
        Arrays.fill(apk, (byte) 7);
        System.arraycopy(new byte[]{'P', 'K', 3, 4}, 0, apk, 0, 4);
        String url = serve("/fanren-1.0.9.apk", apk);
        GameRun.launchGranted();
        UserSystemManager.update(url);
        // The download ends at no fixed point, so the test keeps idling until an ACTION_VIEW
        // intent is queued instead of idling once.
        GameRun.idleUntil(this::installerStarted);

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer intent points at a local file, and reading it back proves every byte was
        // written.
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version is available. Download it now?", shadowOf(progress).getMessage().toString());
        // Progress has to reach 100 and the dialog has to be dismissed by the time the installer
        // starts.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void aBadAddressOrAFailedDownloadShowsItsMessage() throws IOException {
        // Only /index.html has a context, so any other path on this server gets a 404.
        String page = serve("/index.html", "<html>not here</html>".getBytes("UTF-8"));
        GameRun.launchGranted();
        // An ftp address is refused before any dialog opens, which is why getLatestDialog is still
        // null.
        UserSystemManager.update("ftp://example.invalid/fanren.apk");
        GameRun.idle();
        assertEquals("The update address is not valid", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Same host and port but a path with no context: the 404 is reported as a connection
        // failure, and the progress dialog that opened is closed again.
        UserSystemManager.update(page.replace("index.html", "missing.apk"));
        // Toasts 1 and 2 come from the ftp refusal and this failure, so waiting for a count of 2
        // waits for this one.
        GameRun.idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Could not connect to the update server", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // This page answers 200 with HTML, and the game reports it as a missing package rather
        // than starting an installer.
        UserSystemManager.update(page);
        GameRun.idleUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("The update package was not found", ShadowToast.getTextOfLatestToast());
        assertFalse(installerStarted());
    }

    @Test
    public void anAlbumPictureIsCroppedAndTheCroppedFileHandedToTheGame() throws IOException {
        FanRen game = GameRun.launchGranted();
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // Taken just before the result so awaitCrop can measure the one-second delay from this
        // moment.
        long pickedAt = System.nanoTime();
        game.onActivityResult(997, Activity.RESULT_OK, new Intent().setData(picked));
        GameRun.idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog covers the wait between the pick and the crop.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        ShadowActivity.IntentForResult crop = awaitCrop(game, pickedAt);
        assertFalse(progress.isShowing());
        assertEquals(picked, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes three bytes at the EXTRA_OUTPUT path, as a crop app would, before the OK result
        // is delivered back to the game.
        Files.write(new File(output.getPath()).toPath(), new byte[]{1, 2, 3});
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, null);
        GameRun.idle();
        // GameRun.out records native calls one per line with a [native] prefix, and the cropped
        // file's path must be passed through.
        assertTrue(GameRun.out.indexOf("[native] CameraManager.nativeCapturedNotify " + output.getPath() + "\n") >= 0);
    }

    @Test
    public void aCameraShotIsCroppedFromItsFileAndFailedPicksShowTheirCode() {
        FanRen game = GameRun.launchGranted();
        // RESULT_CANCELED is 0, and that code appears in the parentheses; the raw result code 3 is
        // shown the same way for the camera.
        game.onActivityResult(997, Activity.RESULT_CANCELED, null);
        GameRun.idle();
        assertEquals("Could not pick the picture(0)", ShadowToast.getTextOfLatestToast());
        game.onActivityResult(998, 3, null);
        GameRun.idle();
        assertEquals("Could not take the picture(3)", ShadowToast.getTextOfLatestToast());
        // Neither failure opens a progress dialog.
        assertNull(ShadowDialog.getLatestDialog());

        long shotAt = System.nanoTime();
        // Code 998 with RESULT_OK and no data: the shot is read from camera_shot.jpg in the
        // external cache dir, which the crop's data URI confirms.
        game.onActivityResult(998, Activity.RESULT_OK, null);
        GameRun.idle();
        ShadowActivity.IntentForResult crop = awaitCrop(game, shotAt);
        assertEquals(Uri.fromFile(new File(game.getExternalCacheDir(), "camera_shot.jpg")), crop.intent.getData());
    }

    private boolean installerStarted() {
        // Uses peek so the intent stays queued for the getNextStartedActivity call in the test.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && Intent.ACTION_VIEW.equals(next.getAction());
    }

    /** Waits for the crop the game starts a second after the pick; checks its request. */
    private static ShadowActivity.IntentForResult awaitCrop(Activity game, long pickedAt) {
        GameRun.idleUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(game).peekNextStartedActivityForResult();
            return next != null && "com.android.camera.action.CROP".equals(next.intent.getAction());
        });
        // The crop must start no sooner than 1_000_000_000 ns, one second, after pickedAt.
        assertTrue(System.nanoTime() - pickedAt >= 1_000_000_000L);
        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        // Request code 999 is what routes the crop result back when the caller uses receiveResult;
        // the output is fixed at 512 by 512.
        assertEquals(999, crop.requestCode);
        assertEquals(512, crop.intent.getIntExtra("outputX", 0));
        assertEquals(512, crop.intent.getIntExtra("outputY", 0));
        return crop;
    }

    /** Serves the bytes at the path on this machine; returns the file's URL (other paths get 404). */
    private String serve(String path, byte[] body) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext(path, exchange -> {
            // The exact body length is sent, so clients get a fixed-length response rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The URL is built from the port actually bound, since 0 was only a request for any free
        // port.
        return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + path;
    }
}
