/*
 * A plain bean with a getter and setter for each field and no checks, so any field may be null,
 * and userType is 0 when it was never set.
 */
package com.velvonex.sdk.common;

import java.io.Serializable;

/**
 * The signed-in account. AccountManager stores it as JSON through Gson, and LoginResult carries
 * it in an Intent.
 */
public class UserInfo implements Serializable {

    /**
     * Fixed, so serialized copies keep matching this class; changing it makes existing serialized
     * data fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * By default Gson uses the field names as JSON keys, so renaming a field loses that value in
     * data already stored.
     */
    private String userName;
    private String nickName;
    private String password;
    private String tempToken;
    /**
     * Defaults to 0 until setUserType is called.
     */
    private int userType;
    private String openId;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTempToken() {
        return tempToken;
    }

    public void setTempToken(String tempToken) {
        this.tempToken = tempToken;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
