package com.velvonex.sdk.utils;

import android.content.Context;

import com.velvonex.sdk.common.DeviceInfo;

import java.util.Locale;

public class StringUtil {

    /**
     * The password as the server stores it: its MD5 hex.
     */
    public static String generatePassword(String password) {
        // The MD5 is unsalted, so one password always gives the same 32 hex digits.
        return Cryptography.md5(password);
    }

    /**
     * The device language, with the country when there is one, e.g. "en_US" or "zh_TW".
     */
    public static String getLocalLanguage() {
        Locale locale = Locale.getDefault();
        // getCountry returns "" rather than null when the locale has no country.
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * The device's IPv4 address on Wi-Fi ("0.0.0.0" when there is none); it is also logged.
     */
    public static String getIPAddress(Context context) {
        String ip = DeviceInfo.newInstance(context).getLocalIpAddress();
        // This goes through Log.d, so it is logged only while Constants.DEBUG is set.
        Log.d("StringUtil getIPAddress, the ip address is " + ip);
        return ip;
    }
}
