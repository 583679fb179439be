/*
 * Reads configuration values from the application's manifest meta-data and caches each one in a
 * process-wide singleton. Every public getter loads its value through one of three helpers on
 * first use and stores it in a field. Later calls return that field without touching
 * PackageManager. The helpers query the package with GET_META_DATA and return "", -1 or false when
 * the package lookup fails. The Context from the first newInstance call is used for every lookup.
 */
package com.velvonex.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvonex.sdk.utils.Log;

public class SdkInfo {

    /**
     * These are keys looked up in the manifest meta-data bundle; SDK_VERSION alone is a value and
     * is returned as is.
     */
    private final static String JH_STORE_NAME = "JH_STORE_NAME";
    private final static String JH_APP_ID = "JH_APPID";
    private final static String PAY_SIGN = "PAY_SIGN";
    private final static String JH_CHANNEL = "VELVONEX Channel";
    private final static String APPS_FLYER_KEY = "APPS_FLYER_KEY";
    private final static String JH_DEBUG = "VELVONEX_DEBUG";
    private final static String ONE_STORE_APP_ID = "ONE_STORE_APP_ID";
    private final static String PARTY_TRACK_APP_ID = "PARTY_TRACK_APP_ID";
    private final static String PARTY_TRACK_APP_KEY = "PARTY_TRACK_APP_KEY";
    private final static String ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN";
    private final static String SDK_VERSION = "1.0";

    private static SdkInfo instance = null;
    private static Context mContext;

    private String velvonexStoreName;
    private String velvonexChannel;
    private String appId;
    private String appsFlyerKey;
    private String paySign;
    /**
     * Boxed so that null marks "not loaded yet", distinct from a loaded false.
     */
    private Boolean debugModel;
    private String oneStoreAppId;
    /**
     * A primitive int, so 0 doubles as "not loaded". A stored 0 sends getPartyTrackAppId back to
     * the manifest on every call.
     */
    private int partyTrackAppId;
    private String partyTrackAppKey;
    private String adjustAppToken;


    /**
     * The context is set only when the instance is created; contexts passed later are dropped.
     */
    public static SdkInfo newInstance(Context context) {
        if (instance == null) {
            instance = new SdkInfo();
            mContext = context;
        }
        return instance;
    }

    private SdkInfo() {
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getAppId() {
        // Bundle.getInt yields 0 for a missing key, so an absent entry caches "0", while a failed
        // package lookup caches "-1".
        if (appId == null) {
            appId = String.valueOf(getIntegerMetaData(JH_APP_ID));
        }
        return appId;
    }

    public String getAppsFlyerKey() {
        if (appsFlyerKey == null) {
            // Bundle.getString returns null for a missing key. The field then stays null and the
            // lookup repeats on the next call, and the same holds for every string getter here.
            appsFlyerKey = getMetaData(APPS_FLYER_KEY);
        }
        return appsFlyerKey;
    }

    public String getPaySign() {
        if (paySign == null) {
            paySign = getMetaData(PAY_SIGN);
        }
        return paySign;
    }

    public String getChannelId() {
        if (velvonexChannel == null) {
            velvonexChannel = getMetaData(JH_CHANNEL);
        }
        return velvonexChannel;
    }

    public String getVelvonexStoreName() {
        if (velvonexStoreName == null) {
            velvonexStoreName = getMetaData(JH_STORE_NAME);
        }
        return velvonexStoreName;
    }

    public String getOneStoreAppId() {
        if (oneStoreAppId == null) {
            oneStoreAppId = getMetaData(ONE_STORE_APP_ID);
        }
        return oneStoreAppId;
    }

    public boolean getDebugModel() {
        if (debugModel == null) {
            // getBooleanMetaData never returns null, so this loads once and the unboxing in the
            // return always has a value.
            debugModel = getBooleanMetaData(JH_DEBUG);
        }
        return debugModel;
    }

    /**
     * Shared lookup for string entries. When the package has no meta-data bundle it returns "".
     */
    private String getMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            // GET META DATA
            appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return "";
        }

        String value = "";
        if (appInfo.metaData != null) {
            value = appInfo.metaData.getString(key);
        } else {
            Log.w("sdkinfo metaData is null");
        }

        return value;
    }

    private Integer getIntegerMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            // GET META DATA
            appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return -1;
        }

        // -1 remains only when no bundle exists; a bundle without the key gives 0 from getInt.
        Integer value = -1;
        if (appInfo.metaData != null) {
            value = appInfo.metaData.getInt(key);
        } else {
            Log.w("sdkinfo metaData is null");
        }

        return value;
    }


    private Boolean getBooleanMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            // GET META DATA
            appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        // Ends as false when the bundle is absent, the key is missing, or the package lookup
        // fails.
        Boolean value = false;
        if (appInfo.metaData != null) {
            value = appInfo.metaData.getBoolean(key);
        } else {
            Log.w("sdkinfo metaData is null");
        }

        return value;
    }

    public int getPartyTrackAppId() {
        // A -1 from a failed lookup is nonzero and stays cached, whereas a 0 result is fetched
        // again on each call.
        if (partyTrackAppId == 0) {
            partyTrackAppId = getIntegerMetaData(PARTY_TRACK_APP_ID);
        }
        return partyTrackAppId;
    }

    public String getPartyTrackAppKey() {
        if (partyTrackAppKey == null) {
            partyTrackAppKey = getMetaData(PARTY_TRACK_APP_KEY);
        }
        return partyTrackAppKey;
    }

    public String getAdjustAppToken() {
        if (adjustAppToken == null) {
            adjustAppToken = getMetaData(ADJUST_APP_TOKEN);
        }
        return adjustAppToken;
    }
}
