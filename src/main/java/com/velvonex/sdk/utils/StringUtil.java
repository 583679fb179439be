package com.velvonex.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

public class StringUtil {

    /**
     * The password as the server stores it: its MD5 hex.
     */
    public static String generatePassword(String password) {
        return Cryptography.md5(password);
    }

    /**
     * The device language, with the country when there is one, e.g. "en_US" or "zh_TW".
     */
    public static String getLocalLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * The device's IPv4 address: the Wi-Fi one when connected, otherwise the first one of a
     * network interface that is up and not loopback; "" when there is none. It is also logged.
     */
    public static String getIPAddress(Context context) {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            int address = wifiManager == null || wifiManager.getConnectionInfo() == null
                    ? 0 : wifiManager.getConnectionInfo().getIpAddress();
            if (address != 0) {
                // WifiInfo holds the address with its first byte lowest.
                ip = (address & 0xff) + "." + ((address >> 8) & 0xff) + "."
                        + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
            }
        } catch (SecurityException e) {
            Log.w("StringUtil getIPAddress no wifi state permission: " + e.getMessage());
        }
        if (ip.isEmpty()) {
            ip = getInterfaceAddress();
        }
        Log.d("StringUtil getIPAddress, the ip address is " + ip);
        return ip;
    }

    private static String getInterfaceAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.w("StringUtil getIPAddress fail: " + e.getMessage());
        }
        return "";
    }
}
