// Stand-in for the Joy audio library's Java wrapper (the real one is not served here).
package joy.audio;

import android.app.Activity;

/**
 * Hands the activity to the audio library's native side (libjoyaudiosdk).
 */
public class JoyAudioLibJNIWrapper {
    private static JoyAudioLibJNIWrapper sInstance = null;

    public static JoyAudioLibJNIWrapper sharedInstance() {
        if (sInstance == null) {
            sInstance = new JoyAudioLibJNIWrapper();
        }
        return sInstance;
    }

    public native void initFromJava(Activity activity);
}
