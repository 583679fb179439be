/*
 * Saves, reads and clears pending order strings through one shared PayManager. All three methods
 * build the same per-platform key, so a value saved for platform 3 is read and cleared only
 * through platform 3.
 */
package com.velvonex.sdk.framework.business.pay;

import android.content.Context;

import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;

/**
 * Keeps one unsent order string per platform in the "velvonex_file" preferences, keyed as
 * velvonex_omit_order_info_<platform>.
 */
public class PayManager {
    private static final String OMIT_ORDER_INFO = "velvonex_omit_order_info";

    private static PayManager mInstance = null;
    private static Context mContext = null;

    private PayManager() {}

    /**
     * The context is kept only on the first call. Later calls return the same instance and ignore
     * their argument, so every method uses the first caller's context.
     */
    public static PayManager newInstance(Context context) {
        if (mInstance == null) {
            mContext = context;
            mInstance = new PayManager();
        }
        return mInstance;
    }

    public void saveOmitOrder(int platform, String orderInfo) {
        Log.d("save omitOrder to sharedPreferences : " + orderInfo);
        FileUtil.saveToSharedPreferences(mContext, OMIT_ORDER_INFO + "_" + platform, orderInfo, "velvonex_file");
    }

    public void clearStoredOmitOrder(int platform) {
        Log.d("clear stored pay info, platform = " + platform);
        FileUtil.removeValueFromSharedPreferences(mContext, OMIT_ORDER_INFO + "_" + platform, "velvonex_file");
    }

    public String getStoredOmitOrder(int platform) {
        return FileUtil.getStringFromSharedPreferences(mContext, OMIT_ORDER_INFO + "_" + platform, "velvonex_file");
    }
}
