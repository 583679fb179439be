package com.veltevio.jni.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Crops the player's picture (album pick or camera shot) and tells the game where the result is.
 * The camera's shot is kept at a fixed file (CAMERA_FILE_NAME) and the crop writes its own file
 * (CROP_FILE_NAME), both in the external cache folder (the internal one when there is none).
 */
public class CameraManager {
    public static final int REQUEST_CROP = 999;
    public static final String CAMERA_FILE_NAME = "camera_shot.jpg";
    public static final String CROP_FILE_NAME = "camera_crop.jpg";

    /**
     * Set by initFromJava, which must run before any other call here.
     */
    private static Activity sActivity = null;

    public static void initFromJava(Activity activity) {
        sActivity = activity;
    }

    private static File getFile(String name) {
        // getExternalCacheDir returns null while external storage is unavailable.
        File dir = sActivity.getExternalCacheDir();
        if (dir == null) {
            dir = sActivity.getCacheDir();
        }
        return new File(dir, name);
    }

    /**
     * Starts the system crop of the picture at uri (null: the camera's shot) into a width x height
     * picture; its result comes back to the activity as request 999.
     */
    public static void cropPicture(Uri uri, int width, int height) {
        // A null uri means the source is the camera's shot, which must already be written to
        // CAMERA_FILE_NAME.
        if (uri == null) {
            uri = Uri.fromFile(getFile(CAMERA_FILE_NAME));
        }
        File output = getFile(CROP_FILE_NAME);
        // Deleting the old crop first means a file found at CROP_FILE_NAME afterwards comes from
        // this crop.
        output.delete();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // width and height set both the ratio and the output size. For example, 200 x 100 gives a
        // 2:1 box scaled to 200 x 100.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        // The picture comes back only through the EXTRA_OUTPUT file, not as a bitmap in the
        // result.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        sActivity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Tells the game the path of the cropped picture.
     */
    public static void capturedNotify() {
        nativeCapturedNotify(getFile(CROP_FILE_NAME).getAbsolutePath());
    }

    private static native void nativeCapturedNotify(String path);
}
