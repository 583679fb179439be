// Stand-in for the Android support library's Fragment (the registry serves no version of it).
package android.support.v4.app;

/**
 * Only named as a parameter type by the SDK's login interface; its login flows use activities.
 */
public class Fragment {
}
