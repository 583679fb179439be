package com.velvonex.sdk.utils;

public class TimeUtil {

    /**
     * Seconds since the epoch.
     */
    public static long unixTime() {
        // Integer division drops the milliseconds; for example, 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }
}
