package com.velvonex.sdk.utils.google.pay;

/**
 * Standard Base64 (no line breaks), used for the developer payload and the pay server's fields.
 */
public class Base64 {
    public static String encode(byte[] source) {
        // NO_WRAP leaves out the line breaks that the default flags add every 76 characters.
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
