// Stand-in for the Android support library's MultiDexApplication (the registry serves no version of it).
package android.support.multidex;

import android.app.Application;

/**
 * On the host every class is already in one class path, so there are no extra dex files to load.
 */
public class MultiDexApplication extends Application {
}
