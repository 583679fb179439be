// Stand-in for the Android support library's ActivityCompat (the registry serves no version of it).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Asks the user through the platform's runtime permission request; the answer comes to the
     * activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always goes through the platform request, unlike the support library, which answers
        // itself below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
