package com.ellevo.wyfx.jt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.veltevio.jni.usersystem.UserSystemManager;
import com.velvonex.sdk.R;
import com.velvonex.sdk.framework.business.login.AccountManager;
import com.velvonex.sdk.ui.account.AccountIndexActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.SdkServer;

/**
 * Does the hosts' and the user's part of a run: starts the stand-in server, launches FanRen as the
 * launcher would, answers permission requests, carries results between activities and waits for
 * the SDK's background HTTP calls. Shared by the Start class and the tests.
 */
public final class GameRun {
    /** Everything printed through System.out since the run started (native stand-ins print here). */
    public static final StringBuffer out = new StringBuffer();
    /**
     * The stream System.out had before begin replaced it; null until the first begin.
     */
    private static PrintStream original;

    private GameRun() {
    }

    /** Clears the singletons the program keeps in static fields, so each run starts fresh. */
    public static void begin() {
        // System.out is replaced only once per process, so later runs do not wrap the copying
        // stream in another one.
        if (original == null) {
            original = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    original.write(b);
                    // Each byte becomes one char, so multi-byte UTF-8 text is recorded byte by
                    // byte.
                    out.append((char) b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    original.write(b, off, len);
                    out.append(new String(b, off, len));
                }
            }, true));
        }
        // Drops earlier runs' output, so awaitOut matches only text from this run.
        out.setLength(0);
        requested.clear();
        // Stops Robolectric from echoing log lines to a stream.
        ShadowLog.stream = null;
        for (String name : new String[]{
                "com.velvonex.sdk.framework.VelvonexSDK",
                "com.velvonex.sdk.framework.business.action.AccountAction",
                "com.velvonex.sdk.framework.business.action.ExitAction",
                "com.velvonex.sdk.framework.business.action.PayAction",
                "com.velvonex.sdk.framework.business.login.AccountManager",
                "com.velvonex.sdk.framework.business.pay.PayManager",
                "com.velvonex.sdk.framework.business.facebook.FacebookSocialAction",
                "com.velvonex.sdk.framework.business.observer.ObserverManager",
                "com.velvonex.sdk.framework.business.evenlog.APIInvokeAfterHandlerImpl",
                "com.velvonex.sdk.common.SdkInfo",
                "com.velvonex.sdk.common.DeviceInfo",
                "com.velvonex.sdk.utils.Constants",
                "com.veltevio.jni.usersystem.UserSystemManager",
                "com.veltevio.jni.usersystem.UserSystemBase",
                "com.veltevio.FRBaseActivity",
                "com.veltevio.download.UpdateManager",
                "com.veltevio.jni.notification.NotificationInfoUtil",
                "com.veltevio.jni.notification.PushNotificationCenter",
                "org.cocos2dx.lib.Cocos2dxHelper",
                "org.cocos2dx.lib.Cocos2dxNotificationCenter",
                "com.facebook.AccessToken",
                "com.facebook.FacebookSdk",
                "com.facebook.GraphRequest",
                "com.facebook.appevents.AppEventsLogger",
                "com.facebook.login.LoginManager",
                "com.appsflyer.AppsFlyerLib",
                "com.ijunhai.sdk.datum.DatumInterface"}) {
            // Every name must load; a class that cannot be found throws IllegalStateException and
            // stops the run.
            clearStatics(name);
        }
        SdkServer.start();
        SdkServer.reset();
    }

    /**
     * Final statics keep their object, but collections and maps in them are emptied; non-final
     * booleans become false and non-final references become null; other primitives and other final
     * values are left as they are.
     */
    private static void clearStatics(String className) {
        try {
            for (Field f : Class.forName(className).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // Needed to read and write private statics.
                f.setAccessible(true);
                Object value = f.get(null);
                if (Modifier.isFinal(f.getModifiers())) {
                    if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Map) {
                        ((Map<?, ?>) value).clear();
                    }
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches FanRen and grants each permission it asks for, one at a time, as a user would. */
    public static FanRen launchGranted() {
        return launch().get();
    }

    /** As launchGranted, keeping the controller that drives FanRen's lifecycle. */
    public static ActivityController<FanRen> launch() {
        // setup drives create, start, resume and visible, as a launcher start does.
        ActivityController<FanRen> run = Robolectric.buildActivity(FanRen.class).setup();
        // Permissions are answered first and the looper idled afterwards, so work that follows a
        // grant runs before this returns.
        answerPermissions(run.get(), true);
        idle();
        return run;
    }

    /** Makes the Play billing stand-in the service that binding Play's billing reaches. */
    public static BillingStandIn bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        BillingStandIn billing = new BillingStandIn(app);
        // This must match the intent IabHelper binds with, both action and package, or binding
        // reaches nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingStandIn"), billing);
        return billing;
    }

    /** The game asks for login and the user plays as a guest; returns the guest's name. */
    public static String guestLogin(FanRen game) {
        UserSystemManager.login();
        idle();
        // login must start AccountIndexActivity for a result; child throws otherwise.
        AccountIndexActivity index = child(game, AccountIndexActivity.class);
        index.findViewById(R.id.protocol_confirm).performClick();
        index.findViewById(R.id.fastlogin_img).performClick();
        // Polled, because the dialog may appear only after later looper work.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.enter_game) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.enter_game).performClick();
        // The account screen's result goes back to the game before the wait for the native
        // callback.
        returnResult(game, index);
        awaitOut("[native] UserSystemCallback.nativeCallback 0 0");
        return AccountManager.newInstance(game).getUserInfo().getUserName();
    }

    /** The purchase JSON the game hands to UserSystemManager.purchase (README), for product id. */
    public static String product(String id, int amount) {
        // For example, product("p1", 600) gives orderid "cp-p1", productname "name p1" and amount
        // 600.
        return "{\"itemInfo\":{\"orderid\":\"cp-" + id + "\",\"productname\":\"name " + id + "\",\"productid\":\""
                + id + "\",\"description\":\"" + id + "\",\"amount\":" + amount
                + ",\"notifyurl\":\"http://game.example/pay\"},\"roleInfo\":{\"roleid\":\"r1\",\"rolename\":\"Hero\","
                + "\"rolelevel\":12,\"unitserverid\":\"s1\"}}";
    }

    /** Every permission request answered so far, in order, as "code:permission". */
    public static final java.util.List<String> requested = new java.util.ArrayList<>();

    /** Answers the pending permission requests of the activity; returns how many were answered. */
    public static int answerPermissions(Activity activity, boolean grant) {
        ShadowActivity shadow = shadowOf(activity);
        int answered = 0;
        ShadowActivity.PermissionsRequest last = null;
        ShadowActivity.PermissionsRequest request;
        // Stops when nothing is pending or the latest request is the one just answered, meaning
        // the activity asked for nothing new.
        while ((request = shadow.getLastRequestedPermission()) != null && request != last) {
            last = request;
            requested.add(request.requestCode + ":" + String.join(",", request.requestedPermissions));
            if (grant) {
                // Also granted on the application, so later permission checks see the grant.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // as the system's dispatch does: the activity may ask again from inside the answer
            ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            answered++;
            // A denial answers only the latest request, so the loop cannot go round again on a
            // request the activity repeats.
            if (!grant) {
                break;
            }
        }
        return answered;
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        // Runs only the tasks that are due now; tasks scheduled for later wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    public static void idleUntil(BooleanSupplier condition) {
        // Uses real time, not looper time, because the background threads need wall-clock time to
        // finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep lets background threads post to the looper between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the text has been printed (by the native stand-ins, the server...). */
    public static void awaitOut(String text) {
        // out is a StringBuffer, so appends from other threads and this read do not interleave.
        idleUntil(() -> out.indexOf(text) >= 0);
    }

    /** Builds and shows the activity that the parent started for a result, as the system would. */
    public static <T extends Activity> T child(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        // Intents without a component, such as permission requests, are skipped.
        while (started != null && started.intent.getComponent() == null) {
            // a permission request or another system screen: not an activity of the program
            started = shadowOf(parent).getNextStartedActivityForResult();
        }
        if (started == null || !type.getName().equals(started.intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got "
                    + (started == null ? "nothing" : started.intent.getComponent()));
        }
        // Built from the started intent, so the child sees the extras the parent sent.
        T activity = Robolectric.buildActivity(type, started.intent).setup().get();
        // Remembered so that returnResult can pass back the original request.
        lastRequest.put(activity, started);
        return activity;
    }

    /**
     * Weak keys, so activities drop out of the map once nothing else references them.
     */
    private static final Map<Activity, ShadowActivity.IntentForResult> lastRequest = new java.util.WeakHashMap<>();

    /** Hands a finished child's result back to the parent that started it. */
    public static void returnResult(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        // null when the child was not built by child, and the next line then throws
        // NullPointerException.
        ShadowActivity.IntentForResult request = lastRequest.get(child);
        shadowOf(parent).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** What the screen shows: each text view's text, by its id name. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(":\n");
        describe(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static String idName(View view) {
        try {
            // Looking up the name may throw for framework or missing ids; such ids show as empty.
            return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void describe(View view, StringBuilder sb) {
        // Only visible text views list their text and hint; the walk still visits children of
        // hidden views.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            String id = idName(view);
            TextView text = (TextView) view;
            sb.append("  ").append(view.getClass().getSimpleName()).append(' ').append(id).append(": ")
                    .append(text.getText()).append(text.getHint() == null ? "" : " [" + text.getHint() + "]")
                    .append('\n');
        } else if (view.getId() != View.NO_ID && view.isClickable()) {
            // Clickable views with an id are listed by name only.
            sb.append("  ").append(view.getClass().getSimpleName()).append(' ')
                    .append(idName(view)).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), sb);
            }
        }
    }

    /** The user taps the view. */
    public static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        GameRun.idle();
    }

    /**
     * Sets the text directly, with no key events or focus change, and does not idle the looper.
     */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String tapForToast(Activity screen, int id) {
        int before = ShadowToast.shownToastCount();
        tap(screen, id);
        // Waits for a toast newer than the tap, so an earlier toast is not returned.
        GameRun.idleUntil(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }
}
