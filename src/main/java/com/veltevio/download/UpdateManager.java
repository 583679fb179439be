/*
 * Checks the URL on the main thread, shows a progress dialog that the player cannot cancel, then
 * streams the file on a background thread. Progress and the final result go back to the main
 * thread through mHandler. startUpdate must create mDialog before the thread starts, because
 * setProgress and finish use it from posted runnables. finish is the single exit of download: it
 * closes the dialog and then either shows one error toast or starts the installer. The singleton
 * is rebound to the latest activity on each getInstance call, and that activity supplies the
 * folders, the dialog and the installer launch.
 */
package com.veltevio.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.veltevio.utils.LanguageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the game's new APK into the external files folder (update.apk), showing the progress,
 * then hands it to the package installer. Each failure is shown with its gy_update_* message.
 */
public class UpdateManager {
    /**
     * The same name is used on every run, so a new download overwrites the previous file.
     */
    public static final String APK_NAME = "update.apk";

    private static UpdateManager sInstance = null;

    private Activity mActivity;
    /**
     * This Handler is bound to the main looper, so the download thread can post dialog and toast
     * work to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in startUpdate before the thread starts, so the thread's posted runnables see it.
     */
    private ProgressDialog mDialog = null;

    private UpdateManager(Activity activity) {
        mActivity = activity;
    }

    public static UpdateManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new UpdateManager(activity);
        }
        // Each call replaces the activity, even when the instance already exists.
        sInstance.mActivity = activity;
        return sInstance;
    }

    /**
     * Downloads the APK at url on a thread of its own; call it on the main thread.
     */
    public void startUpdate(String url) {
        final URL apkUrl;
        try {
            apkUrl = new URL(url);
        } catch (MalformedURLException e) {
            // A malformed URL is rejected before any dialog is shown.
            showError("update_url_error");
            return;
        }
        if (!apkUrl.getProtocol().equals("http") && !apkUrl.getProtocol().equals("https")) {
            showError("update_url_error");
            return;
        }

        mDialog = new ProgressDialog(mActivity);
        mDialog.setTitle(LanguageHelper.getString("update_title"));
        mDialog.setMessage(LanguageHelper.getString("update_msg"));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The maximum of 100 matches the percent values that setProgress receives.
        mDialog.setMax(100);
        // Not cancelable: only finish dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();

        // The network work runs off the main thread.
        new Thread() {
            @Override
            public void run() {
                download(apkUrl);
            }
        }.start();
    }

    private void download(URL url) {
        File dir = mActivity.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        if (dir == null) {
            dir = mActivity.getFilesDir();
        }
        // mkdirs is tried only when the folder is missing; if it fails, the download stops before
        // any connection is made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            finish("update_prepare_error", null);
            return;
        }
        File apk = new File(dir, APK_NAME);

        HttpURLConnection connection;
        InputStream in;
        int length;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // A connect timeout of 15 s and a read timeout of 30 s per read; when either expires,
            // the read raises IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request; any status other than 200 counts as a connect
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                finish("update_connect_failed", null);
                return;
            }
            // This is -1 when the server sends no length; in that case the progress bar stays
            // where it is.
            length = connection.getContentLength();
            in = connection.getInputStream();
        } catch (IOException e) {
            finish("update_connect_failed", null);
            return;
        }

        FileOutputStream out;
        try {
            // Opening the stream truncates any earlier update.apk.
            out = new FileOutputStream(apk);
        } catch (FileNotFoundException e) {
            connection.disconnect();
            finish("update_create_file_error", null);
            return;
        }

        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // done is a long, so done * 100 cannot overflow: 30 MB times 100 is about 3.1e9,
                // which is past the int range.
                done += read;
                if (length > 0) {
                    // For example, 4096 bytes of 8192 gives 409600 / 8192 = 50 percent.
                    setProgress((int) (done * 100 / length));
                }
            }
            out.close();
            in.close();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            // The partial file is removed, so a broken download is never installed.
            apk.delete();
            finish("update_download_error", null);
            return;
        } finally {
            // This runs on both the success and the error paths, including before the return in
            // the catch.
            connection.disconnect();
        }

        // A 200 response can still carry something other than an APK, such as a page, so the
        // header is checked.
        if (!isApk(apk)) {
            apk.delete();
            finish("update_no_apk", null);
            return;
        }
        // A null key selects the installer branch in finish.
        finish(null, apk);
    }

    /**
     * An APK is a zip archive: it starts with "PK\3\4".
     */
    private static boolean isApk(File file) {
        byte[] head = new byte[4];
        try {
            FileInputStream in = new FileInputStream(file);
            // A file shorter than 4 bytes gives n < 4 and fails the check.
            int n = in.read(head);
            in.close();
            // 3 and 4 are byte values, not the characters '3' and '4'.
            return n == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        } catch (IOException e) {
            return false;
        }
    }

    private void setProgress(final int percent) {
        // One post is made per 8 KB chunk, and the posts run on the main thread in order.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialog.setProgress(percent);
            }
        });
    }

    /**
     * On the main thread: closes the progress dialog, then shows the error or starts the installer.
     */
    private void finish(final String errorKey, final File apk) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is closed before the toast or the installer appears.
                mDialog.dismiss();
                if (errorKey != null) {
                    showError(errorKey);
                } else {
                    install(apk);
                }
            }
        });
    }

    private void showError(String key) {
        // LanguageHelper adds the "gy_" prefix to key.
        Toast.makeText(mActivity, LanguageHelper.getString(key), Toast.LENGTH_LONG).show();
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type routes the file to the package installer.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // The installer starts in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }
}
