// Stand-in for the ijunhai statistics SDK's Connectivity helper (the real one is not served here).
package com.ijunhai.sdk.datum.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Connectivity {

    /**
     * The SIM's subscriber id as the phone reports it; "UNKNOWN" when it gives none or refuses.
     */
    public static String getIMSI(Context context) {
        String imsi = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imsi = tm.getSubscriberId();
            }
        } catch (SecurityException e) {
            imsi = null;
        }
        return imsi == null ? "UNKNOWN" : imsi;
    }
}
