/*
 * Holds currency codes as string constants; every value matches its constant name except THP,
 * whose value is "THB".
 */
package com.velvonex.sdk.utils;

public class CurrencyCode {
    public final static String BRC = "BRC";
    /**
     * DEM, FRF, ESP and PTE are ISO 4217 codes for currencies replaced by the euro, listed
     * alongside codes still in use.
     */
    public final static String DEM = "DEM";
    public final static String FRF = "FRF";
    public final static String TRL = "TRL";
    public final static String ESP = "ESP";
    public final static String LYD = "LYD";
    public final static String JOD = "JOD";
    public final static String DZD = "DZD";
    public final static String BHD = "BHD";
    public final static String EGP = "EGP";
    public final static String SAR = "SAR";
    public final static String KWD = "KWD";
    public final static String OMR = "OMR";
    public final static String MAD = "MAD";
    public final static String QAR = "QAR";
    public final static String AUD = "AUD";
    public final static String JPY = "JPY";
    public final static String SGD = "SGD";
    public final static String TWD = "TWD";
    public final static String CNY = "CNY";
    public final static String MYR = "MYR";
    public final static String PTE = "PTE";
    /**
     * Code that wants the Thai baht must reference THP, because no constant here is named THB.
     */
    public final static String THP = "THB";
    public final static String IDR = "IDR";
    public final static String SUR = "SUR";
    public final static String KRW = "KRW";
    public final static String USD = "USD";
    public final static String NZD = "NZD";
    public final static String GBP = "GBP";
    public final static String CAD = "CAD";
    public final static String VND = "VND";
    public final static String HKD = "HKD";
}
