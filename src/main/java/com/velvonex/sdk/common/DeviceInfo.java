/*
 * Collects device identifiers, network details and screen metrics from Android system services and
 * packs selected values into JSON strings for upload. A single instance is shared through
 * newInstance. The Context given on the first call is kept in a static field and used for every
 * later query, so contexts passed later are ignored. Identifier reads check READ_PHONE_STATE at
 * call time and fall back to placeholder strings when it is not granted. getDeviceInfo and
 * getDeviceInfoNew combine these readings with values from the shared SdkInfo instance and
 * serialize the map with Gson.
 */
package com.velvonex.sdk.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.ijunhai.sdk.datum.util.Connectivity;
import com.velvonex.sdk.utils.ApkInfo;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 关于设备的参数信息
 */

public class DeviceInfo {
    /**
     * Created lazily. The first caller's context decides where system services are looked up for
     * the life of the process.
     */
    private static DeviceInfo instance;
    private static Context mContext;

    public static DeviceInfo newInstance(Context context) {
        if (instance == null) {
            mContext = context;
            instance = new DeviceInfo();
        }
        return instance;
    }

    private DeviceInfo() {

    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. Manufacturer "acme" with model "acme X1" yields "Acme
        // X1", while model "Z9" yields "Acme Z9".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input becomes "", so callers never get null back.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getDeviceUUID() {
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("getDeviceUUID READ_PHONE_STATE Denied");
            tmDevice = "";
            tmSerial = "";
        } else {
            Log.d("getDeviceUUID READ_PHONE_STATE Granted");
            // The leading "" forces a String, so a null id becomes the text "null" rather than
            // null.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }

        final String androidId = "" + android.provider.Settings.Secure.getString(mContext
                        .getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The most significant half is the Android ID hash widened to long. The least significant
        // half is the device hash shifted into the upper 32 bits, ORed with the serial hash.
        // Without the permission both strings are "", whose hash is 0, so the low half is 0 and
        // the UUID depends only on the Android ID.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32)
                | tmSerial.hashCode());
        return deviceUuid.toString();
    }

    public String getIMSI() {
        String imsi;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("getIMSI READ_PHONE_STATE 未申请");
            // Denial yields uppercase "UNKNOWN". A granted lookup is returned as given, with no
            // fallback.
            imsi = "UNKNOWN";
        } else {
            Log.d("getIMSI READ_PHONE_STATE 已申请");
            imsi = Connectivity.getIMSI(mContext);
        }
        return imsi;
    }

    public String getIMEI() {
        final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService
                (Context.TELEPHONY_SERVICE);
        String imei;
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("getIMEI READ_PHONE_STATE Denied");
            imei = "UNKNOWN";
        } else {
            Log.d("getIMEI READ_PHONE_STATE Granted");
            imei = telephonyManager.getDeviceId();
        }

        // Covers a granted read that returns nothing, which gives lowercase "unknown". Denial
        // already set "UNKNOWN", so callers can see two different placeholders.
        if (imei == null || imei.isEmpty()) {
            imei = "unknown";
        }
        return imei;
    }

    /**
     * 获取当前ip地址
     *
     * @return
     */
    public String getLocalIpAddress() {
        //获取wifi服务
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }

    public String getMACAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Read from the current Wi-Fi connection info and returned without any fallback value.
        return wifiInfo.getMacAddress();

    }

    /**
     * @param ipAddress ip地址
     * @return
     */
    public String intToIp(int ipAddress) {
        // WifiInfo holds the address with its first byte lowest.
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                (ipAddress >> 24 & 0xFF);
    }

    // Checks if external storage is available for read and write
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Checks if external storage is available to at least read
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as readable but not writable, which is the only difference from
        // isExternalStorageWritable.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private String getScreenSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The leading "" makes the chain build a String, so '|' is appended as a character instead
        // of being added to size.x as a number; the result looks like "1080|1920".
        return ""+size.x + '|' + size.y;
    }

    /**
     * 获取需要上传的设备信息
     *
     * @return
     */
    public String getDeviceInfo() {
        // Gson serializes a HashMap, so key order in the JSON is not fixed. Channel and version
        // come from the SdkInfo singleton, which keeps its own first context.
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("android_sdk_level", Build.VERSION.SDK_INT + "");
        deviceInfo.put("android_version", Build.VERSION.RELEASE + "");
        deviceInfo.put("device_id", getDeviceUUID());
        deviceInfo.put("imei", getIMEI());
        deviceInfo.put("ip_addr", getLocalIpAddress());
        deviceInfo.put("jh_channel", SdkInfo.newInstance(mContext).getChannelId());
        deviceInfo.put("sdk_version", SdkInfo.newInstance(mContext).getSdkVersion());

        return new Gson().toJson(deviceInfo);
    }

    /**
     * Unlike getDeviceInfo, this adds screen size, device name, IMSI and package name and drops IP
     * and channel. It also joins SDK level and release as "level|release", for example "28|9".
     */
    public String getDeviceInfoNew() {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("screen_size", getScreenSize());
        deviceInfo.put("device_id", getDeviceUUID());
        deviceInfo.put("device_name", getDeviceName());
        deviceInfo.put("imsi", getIMSI());
        deviceInfo.put("imei", getIMEI());
        deviceInfo.put("system_version", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
        deviceInfo.put("sdk_version", SdkInfo.newInstance(mContext).getSdkVersion());
        deviceInfo.put("package_name",ApkInfo.getApkPackageName(mContext));
        return new Gson().toJson(deviceInfo);
    }
}
