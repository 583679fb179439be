/*
 * Keeps the current user in memory and stores registered and guest users as Gson JSON strings
 * under two separate keys in the "velvonex_file" shared preferences. Reads go through getUserInfo,
 * which fills the in-memory copy from storage when first needed and prefers the registered user
 * over the guest. Saves update both memory and storage. The singleton keeps the Context from its
 * first creation, and every storage call uses it.
 */
package com.velvonex.sdk.framework.business.login;

import android.content.Context;

import com.google.gson.Gson;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    /**
     * In-memory current user, set by getUserInfo, setUserInfo and both save methods. The clear
     * methods leave it untouched, so a cleared user stays visible here until it is replaced.
     */
    private UserInfo mUserInfo;

    private static final String USER_INFO = "velvonex_user_info";

    private static final String GUEST_INFO = "velvonex_guest_info";

    /**
     * Example: with nothing cached, no stored registered user and a saved guest, the guest is
     * loaded and cached. If both are missing, it returns null, and the next call reads storage
     * again.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        } else {
            UserInfo userInfo = getStoredUserInfo();
            if (userInfo != null) {
                mUserInfo = userInfo;
            } else {
                mUserInfo = getStoredGuestInfo();
            }
            if (mUserInfo == null) {
                Log.w("AccountManager getUserInfo is null");
            }
            return mUserInfo;
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

    private static AccountManager mInstance;

    private static Context mContext;

    private AccountManager() {

    }

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static AccountManager newInstance(Context context) {
        if (mInstance == null) {
            mContext = context;
            mInstance = new AccountManager();
        }
        return mInstance;
    }

    public void clearStoredUserInfo() {
        Log.d("clear stored user info");
        FileUtil.removeValueFromSharedPreferences(mContext, USER_INFO, "velvonex_file");
    }

    public void cleanStoredGuestInfo(){
        Log.d("clear stored Guest Info");
        FileUtil.removeValueFromSharedPreferences(mContext,GUEST_INFO,"velvonex_file");
    }

    private UserInfo getStoredUserInfo() {
        UserInfo userInfo = null;
        String infoStr = FileUtil.getStringFromSharedPreferences(mContext, USER_INFO, "velvonex_file");
        // An empty string from storage counts as no saved entry, which leaves the result null.
        if (!"".equals(infoStr)) {
            userInfo = jsonToUserInfo(infoStr);
        }
        return userInfo;
    }

    private UserInfo getStoredGuestInfo() {
        UserInfo userInfo = null;
        String infoStr = FileUtil.getStringFromSharedPreferences(mContext, GUEST_INFO, "velvonex_file");
        if (!"".equals(infoStr)) {
            userInfo = jsonToUserInfo(infoStr);
        }
        return userInfo;
    }

    public void saveUserInfo(UserInfo userInfo) {
        setUserInfo(userInfo);
        String userInfoStr = userInfoToJson(userInfo);
        Log.d("save userInfo to sharedPreferences : " + userInfoStr);
        FileUtil.saveToSharedPreferences(mContext, USER_INFO, userInfoStr, "velvonex_file");
    }

    public void saveGuestInfo(UserInfo userInfo) {
        setUserInfo(userInfo);
        String userInfoStr = userInfoToJson(userInfo);
        Log.d("save guest userInfo to sharedPreferences : " + userInfoStr);
        FileUtil.saveToSharedPreferences(mContext, GUEST_INFO, userInfoStr, "velvonex_file");
    }

    public UserInfo jsonToUserInfo(String jsonStr) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, UserInfo.class);
    }

    public String userInfoToJson(UserInfo userInfo) {
        Gson gson = new Gson();
        return gson.toJson(userInfo);
    }

    /**
     * Converts through the Gson string, so the JSONObject has the same field names; returns null
     * if that string fails to parse.
     */
    public JSONObject userInfoToJsonObject(UserInfo userInfo) {
        JSONObject jsonObject = null;
        try {
            String jsonStr = userInfoToJson(userInfo);
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * -1 means that neither memory nor storage held a user.
     */
    public int getUserType() {
        UserInfo userInfo = getUserInfo();
        if (userInfo == null) {
            return -1;
        }
        return userInfo.getUserType();
    }
}
