/*
 * Wraps each account and payment request to the SDK server in a static method. Each method builds
 * form parameters from a Bundle, posts them through one shared asynchronous HTTP client, and
 * reports the outcome to an ApiCallBack as a status code plus a LoginResult or PayResult. Every
 * JSON response handler reads the "ret" field, treats "0" as a server refusal with "msg" as the
 * reason, and turns parse errors and transport failures into localized error strings. Successful
 * account calls update stored account data through AccountManager. Registration chains into login,
 * and order confirmation re-sends itself after a delay, counted by a shared static counter.
 */
package com.velvonex.sdk.framework.business.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.velvonex.sdk.R;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.business.login.AccountManager;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.google.pay.Base64;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, so every caller shares the static client and retry counter. Every
 * method returns at once after queuing its request, and results arrive later through the callback.
 */
public class VelvonexHttpHelper {

    /**
     * Key of the status field that every JSON success handler reads first. The string "0" means
     * the server refused the request; any other value, including one the server did not intend as
     * success, takes the success branch.
     */
    private static final String RET = "ret";
    /**
     * Key of the payload object in a response. On success it holds the token, user name or order
     * data that the success branches read.
     */
    private static final String CONTENT = "content";
    /**
     * Key of the server's human-readable reason. On the "0" branches it is passed on as the result
     * message, and some branches also show it as a toast.
     */
    private static final String MSG = "msg";
    private static final String PASSWORD = "password";
    /**
     * Key under which the login-type responses return the token that is stored on UserInfo after a
     * successful login or bind.
     */
    private static final String TEMP_TOKEN = "tmp_token";
    /**
     * Used both as a request parameter name and as a response field name, so the request Bundle
     * and the server payload share this key.
     */
    private static final String USER_NAME = "user_name";
    /**
     * One client instance serves every request in this class, so all calls share its connection
     * handling and settings.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Attempt counter for confirmOrderInfo, shared by every order being confirmed. Starting at 1,
     * a failure retries while it is at most 3, and the retry raises it first. Values 1, 2 and 3
     * each schedule another send, so one order gets at most four sends about two seconds apart
     * before the count resets to 1 and failure is reported.
     */
    private static int retryCount = 1;

    /**
     * Resolves a string resource and fills its format placeholders with the given arguments. The
     * network-error messages receive the throwable's message this way; the server-error message
     * takes no arguments.
     */
    private static String getErrorMsg(Context context, int resId, Object... objects) {
        return context.getString(resId, objects);
    }


    //用户登录
    public static void login(final Context context, final Bundle bundle,
                             final ApiCallBack<LoginResult> apiCallBack) {
        // Both branches give the same endpoint, so Constants.DEBUG does not change where login is
        // sent.
        final String url;
        if (Constants.DEBUG) {
            url = "https://hw.sdkserver.example/oauth/authorize";
        } else {
            url = "https://hw.sdkserver.example/oauth/authorize";
        }

        RequestParams params = new RequestParams();
        // When the Bundle flag "is_md5_password" is true, the stored password is sent as it is.
        // Otherwise the raw input first goes through StringUtil.generatePassword. A missing flag
        // reads as false, so raw input is the default.
        final String password;
        if (bundle.getBoolean("is_md5_password")) {
            password = bundle.getString(PASSWORD);
        } else {
            password = StringUtil.generatePassword(bundle.getString(PASSWORD));
        }
        // The user name and password come from the Bundle, and the app id and channel are copied
        // through unchanged. The caller must fill these keys, because missing values are read as
        // null.
        params.put(USER_NAME, bundle.getString(USER_NAME));
        params.put(PASSWORD, password);
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        // Every request in this class adds the device language under "l", taken from StringUtil.
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke login");
        Log.d("the url is = " + url);

        // The anonymous handler receives exactly one outcome per request. A JSON object body goes
        // to onSuccess, a non-JSON failure body goes to the String onFailure, and a JSON failure
        // body goes to the JSONObject onFailure.
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper login onSuccess,the statusCode is " + statusCode + ", the ret is " + response.optString(RET));
                try {
                    // getString throws JSONException when "ret" is absent. That exception lands in
                    // the catch below and is reported as a server error rather than a crash.
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        //登录失败
                        UIUtil.showShortToast(context, response.getString(MSG));
                        // A refused login shows the server message as a toast and also hands it to
                        // the caller, together with an empty UserInfo.
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        //登录成功
                        UserInfo userInfo = new UserInfo();
                        // The nickname and user name both come from the request Bundle. The
                        // response supplies only the token nested under "content".
                        userInfo.setNickName(bundle.getString(USER_NAME));
                        userInfo.setUserName(bundle.getString(USER_NAME));
                        // A missing "content" object or token throws here before anything is
                        // saved, so a malformed success response leaves stored accounts untouched.
                        userInfo.setTempToken(response.getJSONObject(CONTENT).getString(TEMP_TOKEN));
                        // The value kept is the password actually sent: either the stored value or
                        // the generated one, depending on the flag checked earlier.
                        userInfo.setPassword(password);
                        // user_type comes from the caller. An absent key reads as 0, and that
                        // value is compared against GUEST below.
                        userInfo.setUserType(bundle.getInt("user_type"));
                        //游客登录不进行数据的存储
                        if (userInfo.getUserType() != Constants.UserType.GUEST) {
                            // Only non-guest accounts are stored here. Guest credentials are
                            // stored separately by guestLogin through saveGuestInfo.
                            AccountManager.newInstance(context).saveUserInfo(userInfo);
                        }

                        // The success result has an empty message. Callers tell success from
                        // failure by the status code, not the message.
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_SUCCESS, new LoginResult(userInfo, ""));
                    }
                } catch (JSONException e) {
                    // Covers a missing "ret", "msg", "content" or token alike. Each one becomes
                    // LOGIN_FAIL with the generic server-error text.
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper login onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                // Formats the network-error string with the throwable's message and reports
                // LOGIN_FAIL. The status code and response body are only logged.
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Lets the library's base handling run before this class logs and reports the
                // failure.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper login onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //用户注册
    public static void regist(final Context context, final Bundle bundle,
                              final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/userReg";
        } else {
            url = "https://hw.sdkserver.example/user/userReg";
        }

        RequestParams params = new RequestParams();
        // Unlike login there is no flag here, so the Bundle password always goes through
        // generatePassword before it is sent.
        final String password = StringUtil.generatePassword(bundle.getString(PASSWORD));
        params.put(USER_NAME, bundle.getString(USER_NAME));
        params.put(PASSWORD, password);
        // extra_data, time and sign are taken from the Bundle as given. No signature is computed
        // in this method.
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("time", bundle.getString("time"));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put("sign", bundle.getString("sign"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke regist");
        Log.d("the url is " + url);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper regist onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    // On refusal the server message goes to the caller without a toast, unlike
                    // login.
                    if (ret.equals("0")) {
                        //注册失败
                        apiCallBack.onFinished(Constants.StatusCode.REGIST_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        //注册成功
                        UserInfo userInfo = new UserInfo();
                        userInfo.setNickName(bundle.getString(USER_NAME));
                        userInfo.setUserName(bundle.getString(USER_NAME));
                        userInfo.setPassword(password);
                        // The account is saved while its password field holds the generated value.
                        // The next line replaces the field on the same object with the raw Bundle
                        // password before the object reaches the callback.
                        AccountManager.newInstance(context).saveUserInfo(userInfo);
                        userInfo.setPassword(bundle.getString(PASSWORD));
                        // The caller receives REGIST_SUCCESS first. The chained login below then
                        // calls the same callback again with its own LOGIN_SUCCESS or LOGIN_FAIL,
                        // so one registration yields two onFinished calls.
                        apiCallBack.onFinished(Constants.StatusCode.REGIST_SUCCESS, new LoginResult(userInfo, ""));
                        Log.d("VelvonexHttpHelper regist success, invoke login");
                        // Setting the flag to false makes login run the raw Bundle password
                        // through generatePassword again. Setting user_type to OFFICIAL makes
                        // login save the account instead of skipping it as a guest.
                        bundle.putBoolean("is_md5_password", false);
                        bundle.putInt("user_type", Constants.UserType.OFFICIAL);
                        // The same Bundle is reused, so the user name, app id and channel sent at
                        // registration are sent again at login.
                        VelvonexHttpHelper.login(context, bundle, apiCallBack);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing field on either branch ends here as REGIST_FAIL. If the
                    // exception comes after the success callback, the caller sees both codes.
                    apiCallBack.onFinished(Constants.StatusCode.REGIST_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper regist onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.REGIST_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper regist onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.REGIST_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //游客登录
    public static void guestLogin(final Context context, final Bundle bundle,
                                  final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/quickReg";
        } else {
            url = "https://hw.sdkserver.example/user/quickReg";
        }

        RequestParams params = new RequestParams();
        // No user name or password is sent. The server creates the guest account and returns its
        // credentials.
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("time", bundle.getString("time"));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put("sign", bundle.getString("sign"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke guestLogin, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper guestLogin onSuccess,the statusCode is " + statusCode + ", the ret is " + response.optString(RET));
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        //游客登录失败
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        //游客登录成功
                        AccountManager accountManager = AccountManager.newInstance(context);
                        UserInfo userInfo = new UserInfo();
                        JSONObject jsonObject = response.getJSONObject(CONTENT);
                        userInfo.setNickName(jsonObject.getString(USER_NAME));
                        userInfo.setUserName(jsonObject.getString(USER_NAME));
                        // The password in the response is passed through generatePassword before
                        // it is kept, in the same way as a raw password typed by a user.
                        userInfo.setPassword(StringUtil.generatePassword(jsonObject.getString(PASSWORD)));
                        userInfo.setTempToken(jsonObject.getString(TEMP_TOKEN));
                        // The type is fixed to GUEST whatever the Bundle holds.
                        userInfo.setUserType(Constants.UserType.GUEST);
                        // Guest credentials go to the guest store rather than to saveUserInfo.
                        // bindEmail and bindOtherPlatform later clear that store.
                        accountManager.saveGuestInfo(userInfo);
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_SUCCESS, new LoginResult(userInfo, ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing "content", user name, password or token reaches this path before
                    // anything is saved.
                    apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper guestLogin onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper guestLogin onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //其他渠道登录
    public static void otherPlatformLogin(final Context context, final Bundle bundle,
                                          final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/Oauthhw/user/openReg";
        } else {
            url = "https://hw.sdkserver.example/user/openReg";
        }

        RequestParams params = new RequestParams();
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("time", bundle.getString("time"));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put("sign", bundle.getString("sign"));
        // open_id and platform identify the third-party account. The server answers with the user
        // name of its own account.
        params.put("open_id", bundle.getString("open_id"));
        params.put("platform", bundle.getString("platform"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke otherPlatformLogin, the post params is " + params.toString());
        // The same parameter text is also written to a log file through FileUtil, in addition to
        // the debug log.
        FileUtil.writeLogToSdcard(context, "VelvonexHttpHelper invoke otherPlatformLogin, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper otherPlatformLogin onSuccess,the statusCode is " + statusCode + ", the ret is " + response.optString(RET));
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        //其他渠道登录失败
                        UIUtil.showShortToast(context, response.getString(MSG));
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        //其他渠道登录成功
                        AccountManager accountManager = AccountManager.newInstance(context);
                        UserInfo userInfo = new UserInfo();
                        // The nickname comes from the Bundle key "nick_name", while the user name
                        // comes from the server. The two can differ, unlike in login, where both
                        // come from the same Bundle value.
                        userInfo.setNickName(bundle.getString("nick_name"));
                        userInfo.setUserName(response.getJSONObject(CONTENT).getString(USER_NAME));
                        // The open id is kept on the stored account, and no password is set for
                        // this account type.
                        userInfo.setOpenId(bundle.getString("open_id"));
                        userInfo.setTempToken(response.getJSONObject(CONTENT).getString(TEMP_TOKEN));
                        // user_type comes from the caller. An absent key reads as 0.
                        userInfo.setUserType(bundle.getInt("user_type"));
                        // Every successful third-party login is saved, with no guest check as in
                        // login.
                        accountManager.saveUserInfo(userInfo);

                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_SUCCESS, new LoginResult(userInfo, ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper otherPlatformLogin onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper otherPlatformLogin onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //游客用户绑定邮箱
    public static void bindEmail(final Context context, final Bundle bundle,
                                 final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/bindUserEmail";
        } else {
            url = "https://hw.sdkserver.example/user/bindUserEmail";
        }

        RequestParams params = new RequestParams();
        // The verification code sent is the one requested earlier through requestVerificationCode
        // for the same email.
        params.put("email", bundle.getString("email"));
        params.put("verify_code", bundle.getString("verify_code"));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put(USER_NAME, bundle.getString(USER_NAME));
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke bindEmail, the post params is " + params.toString());

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper bindEmail onSuccess, the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        //游客用户绑定邮箱失败
                        UIUtil.showShortToast(context, response.getString(MSG));
                        apiCallBack.onFinished(Constants.StatusCode.BIND_EMAIL_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        //游客用户绑定邮箱成功
                        AccountManager accountManager = AccountManager.newInstance(context);
                        // The account updated is whatever AccountManager currently holds as the
                        // user, not anything from the response. It is expected to be the guest
                        // being bound.
                        UserInfo userInfo = accountManager.getUserInfo();
                        Log.d("userInfo = " + userInfo);
                        // The type changes to OFFICIAL, the guest record is cleared, and the same
                        // account is then saved as a regular user. This order leaves one stored
                        // account of the new type.
                        userInfo.setUserType(Constants.UserType.OFFICIAL);
                        accountManager.cleanStoredGuestInfo();
                        accountManager.saveUserInfo(userInfo);
                        // The caller gets an empty UserInfo even on success; the updated account
                        // is only in storage.
                        apiCallBack.onFinished(Constants.StatusCode.BIND_EMAIL_SUCCESS, new LoginResult(new UserInfo(), ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.BIND_EMAIL_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper bindEmail onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.BIND_EMAIL_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper bindEmail onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.BIND_EMAIL_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //游客用户绑定其他渠道
    public static void bindOtherPlatform(final Context context, final Bundle bundle,
                                         final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/bindOpenUser";
        } else {
            url = "https://hw.sdkserver.example/user/bindOpenUser";
        }

        RequestParams params = new RequestParams();
        params.put(USER_NAME, bundle.getString(USER_NAME));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        // Unlike otherPlatformLogin, no channel or extra_data is sent, only the user name, open
        // id, platform and signature fields.
        params.put("open_id", bundle.getString("open_id"));
        params.put("platform", bundle.getString("platform"));
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke bindOtherPlatform, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper bindOtherPlatform onSuccess,the statusCode is " + statusCode + ", the ret is " + response.optString(RET));
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        //游客用户绑定其他渠道失败
                        UIUtil.showShortToast(context, response.getString(MSG));
                        // Refusals and successes are reported with the login status codes, so
                        // callers see a bind result as LOGIN_FAIL or LOGIN_SUCCESS.
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        //游客用户绑定其他渠道成功
                        AccountManager accountManager = AccountManager.newInstance(context);
                        // The stored account keeps its user type and other fields. Only the token
                        // is replaced with the one the server returns for the bound platform.
                        UserInfo userInfo = accountManager.getUserInfo();
                        userInfo.setTempToken(response.getJSONObject(CONTENT).getString(TEMP_TOKEN));
                        // The guest record is cleared before the account is saved as a regular
                        // user, as in bindEmail.
                        accountManager.cleanStoredGuestInfo();
                        accountManager.saveUserInfo(userInfo);
                        apiCallBack.onFinished(Constants.StatusCode.LOGIN_SUCCESS, new LoginResult(userInfo, ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper bindOtherPlatform onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper bindOtherPlatform onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.LOGIN_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //请求发送验证码
    public static void requestVerificationCode(final Context context, final Bundle bundle,
                                               final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/sendVerificationCode";
        } else {
            url = "https://hw.sdkserver.example/user/sendVerificationCode";
        }

        RequestParams params = new RequestParams();
        params.put("email", bundle.getString("email"));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke requestVerificationCode, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper requestVerificationCode onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    // No payload is read on success, so a response carrying "ret" alone is enough
                    // for GET_VERIFICATION_CODE_SUCCESS.
                    if (ret.equals("0")) {
                        apiCallBack.onFinished(Constants.StatusCode.GET_VERIFICATION_CODE_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        apiCallBack.onFinished(Constants.StatusCode.GET_VERIFICATION_CODE_SUCCESS, new LoginResult(new UserInfo(), ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.GET_VERIFICATION_CODE_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper requestVerificationCode onFailure,the statusCode is " + statusCode + ", the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.GET_VERIFICATION_CODE_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper requestVerificationCode onFailure,the statusCode is " + statusCode + ", the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.GET_VERIFICATION_CODE_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //用户修改密码
    public static void changePassword(final Context context, final Bundle bundle,
                                      final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/outsideChangePwd";
        } else {
            url = "https://hw.sdkserver.example/user/outsideChangePwd";
        }

        RequestParams params = new RequestParams();
        params.put("email", bundle.getString("email"));
        params.put("verify_code", bundle.getString("verify_code"));
        // The new password goes through generatePassword, matching how login and regist transform
        // a raw password. The result is not stored locally here.
        params.put("new_password", StringUtil.generatePassword(bundle.getString("new_password")));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke changePassword");
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper changePassword onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        //修改密码失败
                        apiCallBack.onFinished(Constants.StatusCode.CHANGE_PASSWORD_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        // Nothing stored is changed on success. A later login must supply the new
                        // password.
                        apiCallBack.onFinished(Constants.StatusCode.CHANGE_PASSWORD_SUCCESS, new LoginResult(new UserInfo(), ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.CHANGE_PASSWORD_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper changePassword onFailure,the statusCode is " + statusCode + ", the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.CHANGE_PASSWORD_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper changePassword onFailure,the statusCode is " + statusCode + ", the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.CHANGE_PASSWORD_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //检查绑定的平台
    public static void checkBindPlatform(final Context context, final Bundle bundle,
                                         final ApiCallBack<LoginResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/checkBindPlatform";
        } else {
            url = "https://hw.sdkserver.example/user/checkBindPlatform";
        }

        RequestParams params = new RequestParams();
        params.put(USER_NAME, bundle.getString(USER_NAME));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        params.put("jh_channel", bundle.getString("jh_channel"));
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke checkBindPlatform, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper checkBindPlatform onSuccess, the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        apiCallBack.onFinished(Constants.StatusCode.CHECK_BIND_PLATFORM_FAIL, new LoginResult(new UserInfo(), response.getString(MSG)));
                    } else {
                        // On success the value under "content" is passed as the result's message
                        // text rather than parsed. The caller must decode the bound-platform data
                        // from that string.
                        apiCallBack.onFinished(Constants.StatusCode.CHECK_BIND_PLATFORM_SUCCESS, new LoginResult(new UserInfo(), response.getString(CONTENT)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.CHECK_BIND_PLATFORM_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper checkBindPlatform onFailure, the statusCode is " + statusCode + ", the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.CHECK_BIND_PLATFORM_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper checkBindPlatform onFailure, the statusCode is " + statusCode + ", the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.CHECK_BIND_PLATFORM_FAIL, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //上传FaceBook数据
    public static void sendFacebookInviteInfo(final Context context, final Bundle bundle) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/oauthhw/user/inviteApi";
        } else {
            url = "https://hw.sdkserver.example/user/inviteApi";
        }

        RequestParams params = new RequestParams();
        params.put("from_open_id", bundle.getString("from_open_id"));
        params.put("to_open_id", bundle.getString("to_open_id"));
        // The app id comes from SdkInfo rather than from the Bundle, unlike most calls here.
        params.put("jh_app_id", SdkInfo.newInstance(context).getAppId());
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke sendFacebookInviteInfo, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper sendFacebookInviteInfo onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper sendFacebookInviteInfo onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("VelvonexHttpHelper sendFacebookInviteInfo onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
            }
        });
    }

    //发送订单信息给服务器获取订单数据
    public static void getOrderInfo(final Context context, final Bundle bundle,
                                    final ApiCallBack<PayResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/payhw/api/request";
        } else {
            url = "https://payhw.sdkserver.example/api/request";
        }

        RequestParams params = new RequestParams();
        params.put("order_data", bundle.getString("order_data"));
        params.put("extra_data", bundle.getString("extra_data"));
        params.put("jh_app_id", bundle.getString("jh_app_id"));
        // platform is read as an int and sent as a number, while the other fields are strings.
        params.put("platform", bundle.getInt("platform"));
        params.put("time", bundle.getString("time"));
        params.put("sign", bundle.getString("sign"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke getOrderInfo, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper getOrderInfo onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        // A refusal is reported as PAY_FAIL with an empty JSON payload and the raw
                        // server message.
                        apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), response.getString(MSG)));
                    } else {
                        // On success the whole "content" object goes to the caller as the
                        // PayResult payload for the next pay step.
                        apiCallBack.onFinished(Constants.StatusCode.GET_ORDER_INFO_SUCCESS, new PayResult(response.getJSONObject(CONTENT), ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper getOrderInfo onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("VelvonexHttpHelper getOrderInfo onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //发送订单数据到服务器进行确认，失败时延时重试
    public static void confirmOrderInfo(final Context context, final Bundle bundle,
                                        final ApiCallBack<PayResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            // The platform int is placed in the path; for example, platform 2 makes the path end
            // in "/2". The fixed locale keeps the digits formatted as ASCII.
            url = String.format(Locale.CHINA, "https://hwtest.sdkserver.example/payhw/api/response/%d", bundle.getInt("platform"));
        } else {
            url = String.format(Locale.CHINA, "https://payhw.sdkserver.example/api/response/%d", bundle.getInt("platform"));
        }

        RequestParams params = new RequestParams();
        // order_data and channel_data must both be present in the Bundle, because getBytes is
        // called on them directly. Each is sent as Base64 of its bytes in the default charset.
        params.put("order_data", Base64.encode(bundle.getString("order_data").getBytes()));
        params.put("channel_data", Base64.encode(bundle.getString("channel_data").getBytes()));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke confirmOrderInfo, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper confirmOrderInfo onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    // For Google Play the callback first gets CONSUME_GOOGLE_INVENTORY with the
                    // parsed channel_data, whatever "ret" says. A second call then reports
                    // PAY_FAIL or CONFIRM_ORDER_SUCCESS.
                    if (bundle.getInt("platform") == Constants.PayType.GOOGLE_PLAY) {
                        // channel_data must be a JSON object string here. If it is not, the
                        // JSONException goes to the retry path below, as a missing "ret" does.
                        JSONObject channelData = new JSONObject(bundle.getString("channel_data"));
                        apiCallBack.onFinished(Constants.StatusCode.CONSUME_GOOGLE_INVENTORY, new PayResult(channelData, ""));
                        if (ret.equals("0")) {
                            // The refusal message is wrapped in the confirm-order error resource,
                            // so the caller receives formatted text rather than the raw "msg".
                            apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_confirm_order_error, response.getString(MSG))));
                        } else {
                            apiCallBack.onFinished(Constants.StatusCode.CONFIRM_ORDER_SUCCESS, new PayResult(new JSONObject(), ""));
                        }
                    } else {
                        // Other platforms get only the single final callback, with no consume
                        // step.
                        if (ret.equals("0")) {
                            apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_confirm_order_error, response.getString(MSG))));
                        } else {
                            apiCallBack.onFinished(Constants.StatusCode.CONFIRM_ORDER_SUCCESS, new PayResult(new JSONObject(), ""));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is retried like a network failure. A Google Play order whose
                    // channel_data does not parse fails the same way on every try, so it always
                    // uses up all retries.
                    if (retryCount <= 3) {
                        // new Handler() binds to the Looper of the thread that runs this callback,
                        // and the retry is posted back to that same thread.
                        final Handler handler = new Handler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // The counter rises when the delayed retry runs, not when it is
                                // scheduled. During the two-second wait it still holds the value
                                // that was checked.
                                retryCount++;
                                confirmOrderInfo(context, bundle, apiCallBack);
                            }
                        };
                        // The delay is 2000 ms. With the counter going from 1 to 3 this gives
                        // three retries, about six seconds in total.
                        handler.postDelayed(runnable, 2000);
                    } else {
                        // Resets the shared counter so the next order starts again at 1 after this
                        // one runs out of retries.
                        retryCount = 1;
                        // The failure payload holds the raw, not Base64, order and channel data
                        // with platform and language, so the caller has what it needs to confirm
                        // the order later.
                        HashMap<String, Object> confirmParams = new HashMap<>();
                        confirmParams.put("order_data", bundle.getString("order_data"));
                        confirmParams.put("channel_data", bundle.getString("channel_data"));
                        confirmParams.put("platform", bundle.getInt("platform"));
                        confirmParams.put("l", StringUtil.getLocalLanguage());
                        // CONFIRM_ORDER_FAIL is sent only after the retries run out. Earlier
                        // failures produce no callback.
                        apiCallBack.onFinished(Constants.StatusCode.CONFIRM_ORDER_FAIL, new PayResult(new JSONObject(confirmParams), getErrorMsg(context, R.string.velvonex_server_error)));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper confirmOrderInfo onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                // Runs the same retry schedule as the parse-error path. Only the final message
                // differs, carrying the network error.
                if (retryCount <= 3) {
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            retryCount++;
                            confirmOrderInfo(context, bundle, apiCallBack);
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                } else {
                    retryCount = 1;
                    HashMap<String, Object> confirmParams = new HashMap<>();
                    confirmParams.put("order_data", bundle.getString("order_data"));
                    confirmParams.put("channel_data", bundle.getString("channel_data"));
                    confirmParams.put("platform", bundle.getInt("platform"));
                    confirmParams.put("l", StringUtil.getLocalLanguage());
                    // The final report carries the network-error text built from the last
                    // throwable's message.
                    apiCallBack.onFinished(Constants.StatusCode.CONFIRM_ORDER_FAIL, new PayResult(new JSONObject(confirmParams), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("VelvonexHttpHelper confirmOrderInfo onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                // A JSON error body gets the same treatment as a non-JSON one: another delayed
                // send while the counter allows it.
                if (retryCount <= 3) {
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            retryCount++;
                            confirmOrderInfo(context, bundle, apiCallBack);
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                } else {
                    retryCount = 1;
                    HashMap<String, Object> confirmParams = new HashMap<>();
                    confirmParams.put("order_data", bundle.getString("order_data"));
                    confirmParams.put("channel_data", bundle.getString("channel_data"));
                    confirmParams.put("platform", bundle.getInt("platform"));
                    confirmParams.put("l", StringUtil.getLocalLanguage());
                    // Same final payload as the other exhausted paths, so the caller handles every
                    // confirmation failure the same way.
                    apiCallBack.onFinished(Constants.StatusCode.CONFIRM_ORDER_FAIL, new PayResult(new JSONObject(confirmParams), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
                }
            }
        });
    }

    //获取应用内支付通道的productId
    public static void getPayChannelProductId(final Context context, final Bundle bundle,
                                              final ApiCallBack<PayResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/payhw/api/productIdMapping";
        } else {
            url = "https://payhw.sdkserver.example/api/productIdMapping";
        }

        RequestParams params = new RequestParams();
        // The app id comes from SdkInfo. The Google product id and platform come from the Bundle.
        params.put("jh_app_id", SdkInfo.newInstance(context).getAppId());
        params.put("google_product_id", bundle.getString("google_product_id"));
        params.put("platform", bundle.getInt("platform"));
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke getPayChannelProductId, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper getPayChannelProductId onSuccess,the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        // A refusal is wrapped in the get-order error resource with the server
                        // message as its argument, and reported as PAY_FAIL.
                        apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_get_order_error, response.getString(MSG))));
                    } else {
                        // The "content" object, holding the channel product mapping, goes to the
                        // caller unchanged.
                        apiCallBack.onFinished(Constants.StatusCode.GET_PAY_CHANNEL_PRODUCT_ID_SUCCESS, new PayResult(response.getJSONObject(CONTENT), ""));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper getPayChannelProductId onFailure,the statusCode is " + statusCode + ",the responseString is " + responseString);
                apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("VelvonexHttpHelper getPayChannelProductId onFailure,the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.PAY_FAIL, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }

    //获取是在线上商店支付还是直接跳转到支付
    public static void getDefaultPayType(final Context context, final ApiCallBack<PayResult> apiCallBack) {
        final String url;
        if (Constants.DEBUG) {
            url = "https://hwtest.sdkserver.example/payhw/api/getServerStatic";
        } else {
            url = "https://payhw.sdkserver.example/api/getServerStatic";
        }

        RequestParams params = new RequestParams();
        // Three separate SdkInfo.newInstance calls supply the store name, SDK version and app id
        // sent with the request.
        params.put("jh_store_name", SdkInfo.newInstance(context).getVelvonexStoreName());
        params.put("jh_sdk_version", SdkInfo.newInstance(context).getSdkVersion());
        params.put("jh_app_id", SdkInfo.newInstance(context).getAppId());
        params.put("l", StringUtil.getLocalLanguage());

        Log.d("VelvonexHttpHelper invoke getWebPayOrNot, the post params is " + params.toString());
        Log.d("the url is " + url);

        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("VelvonexHttpHelper getWebPayOrNot onSuccess, the statusCode is " + statusCode + ", the response data is " + response.toString());
                try {
                    String ret = response.getString(RET);
                    if (ret.equals("0")) {
                        // A refusal gives START_PAY_ERROR with the server message, not the web-pay
                        // fallback used for parse errors.
                        apiCallBack.onFinished(Constants.StatusCode.START_PAY_ERROR, new PayResult(new JSONObject(), response.getString(MSG)));
                    } else {
                        JSONObject content = response.getJSONObject(CONTENT);
                        // "0" selects native payment. For example, content
                        // {"web_pay_status":"0","pay_type_list":["a","b"]} yields START_NATIVE_PAY
                        // with "a" as the message. Any other status yields START_WEB_PAY.
                        if (content.getString("web_pay_status").equals("0")) {
                            // Only the first entry of pay_type_list is used. An empty list throws,
                            // and that falls back to web payment through the catch.
                            String payType = content.getJSONArray("pay_type_list").getString(0);
                            apiCallBack.onFinished(Constants.StatusCode.START_NATIVE_PAY, new PayResult(new JSONObject(), payType));
                        } else {
                            apiCallBack.onFinished(Constants.StatusCode.START_WEB_PAY, new PayResult(new JSONObject(), ""));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any malformed response, including a missing "ret", starts web payment rather
                    // than reporting an error.
                    apiCallBack.onFinished(Constants.StatusCode.START_WEB_PAY, new PayResult(new JSONObject(), ""));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("VelvonexHttpHelper getWebPayOrNot onFailure, the statusCode is " + statusCode + ",the responseString is " + responseString);
                // Transport failures, unlike parse errors, are reported as START_PAY_ERROR with
                // the network-error text.
                apiCallBack.onFinished(Constants.StatusCode.START_PAY_ERROR, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("VelvonexHttpHelper getWebPayOrNot onFailure, the statusCode is " + statusCode + ",the error message is " + throwable.getMessage());
                apiCallBack.onFinished(Constants.StatusCode.START_PAY_ERROR, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, throwable.getMessage())));
            }
        });
    }
}
