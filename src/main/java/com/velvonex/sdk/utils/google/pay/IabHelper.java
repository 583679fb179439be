/*
 * Drives Google Play billing through one bound service connection. A caller constructs it, calls
 * startSetup once and waits for a successful setup result before queryInventory,
 * launchPurchaseFlow or consumeAsync, each of which passes checkSetupDone first and throws
 * IllegalStateException otherwise. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and listener, and handleActivityResult matches the returned result against them, so
 * one flow is pending at a time.
 */
package com.velvonex.sdk.utils.google.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.velvonex.sdk.utils.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3, item type "inapp"): binds it,
 * lists owned purchases, starts the store's purchase screen and reads its result, consumes.
 * The host activity must forward onActivityResult to handleActivityResult.
 */
public class IabHelper {
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_UNAVAILABLE = 3;
    // The helper's own error codes (the service's are 0..8).
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int MISSING_TOKEN = -1007;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Hears setup's outcome either inside startSetup, when binding fails, or later from
     * onServiceConnected.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Receives a null Purchase whenever the result is not a success.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private boolean mDebug;
    private boolean mSetupDone;
    private boolean mDisposed;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; checkSetupDone demands it
     * non-null.
     */
    private IInAppBillingService mService;
    /**
     * Non-null from the start of startSetup until a failed bind or dispose, which is how a second
     * startSetup is refused.
     */
    private ServiceConnection mConnection;
    /**
     * Together with mPurchaseListener, identifies the one pending purchase flow that
     * handleActivityResult may report.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mContext = context;
    }

    public void enableDebugLogging(boolean enable) {
        mDebug = enable;
    }

    /** Binds the billing service; the listener hears the outcome once it is connected (main thread). */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // mDisposed is never reset, so a disposed helper cannot be set up again; a failed bind
        // clears mConnection and allows a retry.
        if (mDisposed || mConnection != null) {
            throw new IllegalStateException("IabHelper: setup already started or helper disposed.");
        }
        debug("Starting in-app billing setup.");
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that lands after dispose is ignored, so the listener hears nothing.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        // Any non-zero answer leaves setup undone and passes that service code to
                        // the listener, e.g. 3 gives "Billing v3 not supported (response 3)."
                        mSetupDone = response == 0;
                        result = mSetupDone ? new IabResult(0, "Setup successful.")
                                : new IabResult(response, "Billing v3 not supported (response " + response + ").");
                    } catch (RemoteException e) {
                        result = new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                debug("Setup finished: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                debug("Billing service disconnected.");
                // Later calls then fail in checkSetupDone, and a consume whose thread reads the
                // service after this reports that it is not connected.
                mService = null;
            }
        };
        // setPackage makes the bind intent explicit, as bindService requires on current Android,
        // and limits it to Play's package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // A false return and a SecurityException are both treated as not bound.
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Here the listener is called synchronously inside startSetup, before it returns, unlike
        // the connected path.
        if (!bound) {
            mConnection = null;
            Log.w("IabHelper: billing service could not be bound.");
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        }
    }

    /** Reads the owned, unconsumed purchases (sku details are not queried). Runs synchronously. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        String continuation = null;
        try {
            // Pages are read until the reply carries no continuation token, null or empty; each
            // page adds to the same inventory.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuation);
                int response = responseCode(owned);
                // A failing page aborts the whole query: purchases gathered from earlier pages are
                // dropped with the thrown IabException.
                if (response != 0) {
                    throw new IabException(response, "Error querying owned items (response " + response + ").");
                }
                ArrayList<String> data = owned.getStringArrayList(PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(SIGNATURE_LIST);
                // Data and signatures pair up by index, so the two lists must be present and
                // equally long.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    throw new IabException(BAD_RESPONSE, "getPurchases() reply lacks its purchase lists.");
                }
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
                    debug("Owned: " + purchase);
                    // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                    inventory.addPurchase(purchase);
                }
                continuation = owned.getString(CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuation));
        } catch (RemoteException e) {
            // Only RemoteException and JSONException are translated; an IabException thrown inside
            // the loop passes straight out with its own code.
            throw new IabException(REMOTE_EXCEPTION, "RemoteException while querying owned items.");
        } catch (JSONException e) {
            throw new IabException(BAD_RESPONSE, "Bad purchase JSON while querying owned items.");
        }
        return inventory;
    }

    /**
     * Asks the service for the buy intent and starts the store's screen with requestCode; the
     * listener hears the outcome from handleActivityResult (or at once when the service refuses).
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        debug("Launching purchase flow for " + sku);
        IabResult failure;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(buy);
            // BUY_INTENT is read only when the response is 0; otherwise the response code alone
            // decides the failure.
            PendingIntent pendingIntent = response == 0 ? buy.getParcelable(BUY_INTENT) : null;
            if (response != 0) {
                failure = new IabResult(response, "Unable to buy item (response " + response + ").");
            } else if (pendingIntent == null) {
                failure = new IabResult(BAD_RESPONSE, "getBuyIntent() reply lacks BUY_INTENT.");
            } else {
                // Stored before the screen starts so handleActivityResult can match its result; a
                // later launch overwrites an earlier pending one.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException e) {
            failure = new IabResult(REMOTE_EXCEPTION, "RemoteException while starting purchase flow.");
        } catch (IntentSender.SendIntentException e) {
            // The listener was stored just before sending failed, so it is cleared to keep a stray
            // result from reaching it.
            mPurchaseListener = null;
            failure = new IabResult(SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        }
        Log.w("IabHelper: " + failure);
        // Each failure here is reported synchronously, inside this call, with a null Purchase.
        if (listener != null) {
            listener.onIabPurchaseFinished(failure, null);
        }
    }

    /** Returns true when the result belongs to the purchase flow started here (and reports it). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code other than the stored one, or no pending flow, returns false so the host
        // can handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is cleared before it is called, so each flow is reported once and a
        // listener that launches a new flow keeps its new listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        Purchase purchase = null;
        IabResult result;
        // A missing RESPONSE_CODE reads as 0, while null extras read as BAD_RESPONSE; e.g.
        // RESULT_OK with data lacking extras gives "Problem purchasing item (response -1002)."
        int response = data == null ? 0 : responseCode(data.getExtras());
        // Checks run in this order, so a canceled result is reported as IABHELPER_USER_CANCELLED
        // (-1005) whatever its data holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IabResult.IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + ".");
        } else if (data == null) {
            result = new IabResult(BAD_RESPONSE, "Null data in purchase result.");
        } else if (response != 0) {
            result = new IabResult(response, "Problem purchasing item (response " + response + ").");
        } else {
            String purchaseData = data.getStringExtra(PURCHASE_DATA);
            String signature = data.getStringExtra(DATA_SIGNATURE);
            if (purchaseData == null || signature == null) {
                result = new IabResult(BAD_RESPONSE, "Purchase result lacks purchase data or signature.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(0, "Success");
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Bad purchase JSON in purchase result.");
                }
            }
        }
        debug("Purchase finished: " + result + ", " + purchase);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes on a background thread and reports on the main Looper. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consumeAsync");
        // Built here from the main Looper so the listener runs on the main thread whatever thread
        // calls consumeAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The blocking binder call runs on a fresh thread per consume; consume turns a
        // RemoteException into a result, so that case still ends in a posted report.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Reports outcomes as an IabResult: the helper's MISSING_TOKEN or REMOTE_EXCEPTION, or the
     * service's response code.
     */
    private IabResult consume(Purchase purchase) {
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(MISSING_TOKEN, "Can't consume " + purchase.getSku() + ": no token.");
        }
        // Read once into a local, so a disconnect on the main thread mid-call cannot null it
        // between the check and the call.
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(REMOTE_EXCEPTION, "Billing service is not connected.");
        }
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            debug("Consume " + purchase.getSku() + ": response " + response);
            return response == 0 ? new IabResult(0, "Consumed " + purchase.getSku())
                    : new IabResult(response, "Error consuming " + purchase.getSku() + " (response " + response + ").");
        } catch (RemoteException e) {
            return new IabResult(REMOTE_EXCEPTION, "RemoteException while consuming " + purchase.getSku());
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards. */
    public void dispose() {
        debug("Disposing.");
        // Unbinds only while a connection is held, so dispose can run before setup or a second
        // time without unbinding again.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        // mDisposed makes a late onServiceConnected return early and any later startSetup throw.
        mDisposed = true;
        mSetupDone = false;
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (mDisposed || !mSetupDone || mService == null) {
            throw new IllegalStateException("IabHelper is not set up; can't perform " + operation);
        }
    }

    // The service may leave RESPONSE_CODE out on success, and may send it as an int or a long.
    private static int responseCode(Bundle bundle) {
        if (bundle == null) {
            return BAD_RESPONSE;
        }
        // A RESPONSE_CODE of a non-numeric type also counts as 0, success.
        Object code = bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    private void debug(String msg) {
        if (mDebug) {
            Log.d("IabHelper: " + msg);
        }
    }
}
