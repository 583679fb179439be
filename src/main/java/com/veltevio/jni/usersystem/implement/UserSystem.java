/*
 * Connects the game's user system calls to VelvonexSDK for init, login, exit, payment and role
 * reporting. initSDK records in initSuccess whether the SDK started, and login does nothing until
 * that flag is true. A successful login sends the session token as JSON through
 * UserSystemCallback. extraAPI with flag 2022 stores the token and user name that purchase and the
 * role reports send later, so it must run first or those fields go out as null. purchase turns
 * ProductInfo into a payment bundle and reports success, cancel or fail through the same callback.
 */
package com.veltevio.jni.usersystem.implement;

import android.os.Bundle;

import com.veltevio.jni.usersystem.ProductInfo;
import com.veltevio.jni.usersystem.UserSystemBase;
import com.veltevio.jni.usersystem.UserSystemCallback;
import com.veltevio.jni.usersystem.UserSystemConfig;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.framework.VelvonexSDK;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台类
 */
public class UserSystem extends UserSystemBase {
    /**
     * Access token taken from extraAPI flag 2022 and sent as access_token by purchase; null until
     * then.
     */
    private String _token;
    /**
     * Filled from the name field under flag 2022 and sent as user_id in role reports.
     */
    private String _userId;
    private ISDKInterfaces velvonexSDK = null;

    //初始化结果
    private boolean initSuccess = false;

    /**
     * Lets other code set the flag that login checks, replacing whatever the init callback last
     * wrote.
     */
    public void setInitResult(boolean success) {
        this.initSuccess = success;
    }


    @Override
    public void initSDK() {
        velvonexSDK = VelvonexSDK.newInstance();
        // The result comes back through a callback; any code other than success or failure leaves
        // initSuccess unchanged, so login stays blocked after an unknown code.
        velvonexSDK.init(mActivity, new ApiCallBack<InitResult>() {
            @Override
            public void onFinished(int retCode, InitResult initResult) {
                switch (retCode) {
                    case Constants.StatusCode.INIT_SUCCESS:
                        GYLogUtil.showLog("sdk初始化成功");
                        initSuccess = true;
                        break;
                    case Constants.StatusCode.INIT_FAIL:
                        GYLogUtil.showLog("sdk初始化失败");
                        initSuccess = false;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void login() {
        // The base login runs even when the init check below returns early.
        super.login();
        if (!initSuccess) {
            GYLogUtil.showLog("尚未初始化成功");
            return;
        }
        GYLogUtil.showLog("调用登录");

        velvonexSDK.login(new ApiCallBack<LoginResult>() {
            @Override
            public void onFinished(int retCode, LoginResult data) {
                //data为登录后的用户信息
                GYLogUtil.showLog("登录回调");
                switch (retCode) {
                    //登录成功
                    case Constants.StatusCode.LOGIN_SUCCESS:
                        UserInfo userInfo = data.getUserInfo();
                        // Only a successful login reports back; other codes, and a JSONException
                        // while building the JSON, produce no login callback at all.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("us_type", "xmandroid");
                            jsonObject.put("session_id", userInfo.getTempToken());

                            UserSystemCallback.getInstance().nativeCallback(
                                    UserSystemConfig.USAction.kActionLogin,
                                    UserSystemConfig.USStatusCode.kStatusSuccess, jsonObject.toString()
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;

                }

            }
        });
    }

    @Override
    public void logout() {
        // Runs the SDK exit flow, but both outcomes are only logged, with no state change and no
        // callback, unlike the Back-key path in the application that closes the game.
        velvonexSDK.exit(new ApiCallBack<ExitResult>() {
            @Override
            public void onFinished(int statusCode, ExitResult data) {
                GYLogUtil.showLog("exit statusCode = " + statusCode);
                switch (statusCode) {
                    case Constants.StatusCode.EXIT_GAME:
                        GYLogUtil.showLog("exit game");
                        break;
                    case Constants.StatusCode.CONTINUE_GAME:
                        GYLogUtil.showLog("continue game");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean hasUserCenter() {
        return false;
    }

    @Override
    public void openUserCenter() {

    }

    @Override
    public UserSystemConfig.USPayType[] getSupportPayType() {
        return null;
    }

    @Override
    public void purchase(ProductInfo info, UserSystemConfig.USPayType type) {
        // itemInfo and roleInfo must both be non-null, since every order and role field is read
        // from them before the bundle is built.
        String orderID = info.itemInfo.orderID;//商户订单号
        String roleID = info.roleInfo.roleID;
        String roleName = info.roleInfo.roleName;
        int roleLevel = info.roleInfo.roleLevel;
        String serverID = info.roleInfo.unitServerID;
        String productName = info.itemInfo.productName;
        String productID = info.itemInfo.productID;
        String description = info.itemInfo.description;
        int realPayMoney = info.itemInfo.amount;
        // In debug mode the charge drops to 1, which is one cent per the amount comment below,
        // whatever the product's real price.
        if (isDebugMode) {
            realPayMoney = 1;
        }
        String callbackUrl = info.itemInfo.notifyURL;
        // The suffix is the same string as the build flavor; for example, a notifyURL of base
        // becomes base/xmstandalone.
        callbackUrl = callbackUrl + "/xmstandalone";
        Bundle bundle = new Bundle();
        bundle.putString("access_token", _token);
        bundle.putString("role_id", roleID);
        bundle.putString("role_name", roleName);
        bundle.putInt("role_rank", roleLevel);
        bundle.putString("product_describe", description);
        bundle.putString("product_id", productID);
        // The same product id is sent under both keys.
        bundle.putString("google_product_id", productID);
        bundle.putString("product_name", productName);
        bundle.putString("cp_trade_no", orderID);
        bundle.putInt("exchange_rate", 10);//商品购买到俊海币的汇率
        bundle.putString("notify_url", callbackUrl);//项目自己配置的后台的充值验证地址
        bundle.putString("server_id", serverID);
        bundle.putInt("amount", realPayMoney);//购买商品的总价格，单位为美分
        bundle.putString("currency_code", "USD");

        velvonexSDK.pay(bundle, new ApiCallBack<PayResult>() {

            @Override
            public void onFinished(int retCode, PayResult payResult) {
                // Starts as cancel, so any retCode outside the three cases is reported as
                // cancelled; every outcome sends the purchase callback with empty data.
                UserSystemConfig.USStatusCode status = UserSystemConfig.USStatusCode.kStatusCancel;
                GYLogUtil.showLog("retCode = " + retCode);
                switch (retCode) {
                    case Constants.StatusCode.PAY_SUCCESS:
                        GYLogUtil.showLog("支付成功!");
                        status = UserSystemConfig.USStatusCode.kStatusSuccess;
                        break;
                    case Constants.StatusCode.PAY_CANCEL:
                        GYLogUtil.showLog("支付取消!");
                        status = UserSystemConfig.USStatusCode.kStatusCancel;
                        break;
                    case Constants.StatusCode.PAY_FAIL:
                        GYLogUtil.showLog("支付失败!");
                        status = UserSystemConfig.USStatusCode.kStatusFail;
                        break;
                    default:

                }
                UserSystemCallback.getInstance().nativeCallback(UserSystemConfig.USAction.kActionPurchase,
                        status, "");
            }
        });
    }

    @Override
    public void update(String updateAddress) {
        super.update(updateAddress);
    }

    /**
     * 进入服务器/创建角色/登录信息
     *
     * @param flag 444: 创建角色 2015: 进入服务器 2022: 登录信息
     * @param json 参数信息 json
     */
    @Override
    public void extraAPI(int flag, String json) {

        GYLogUtil.showLog(String.format("flag: %d", flag));

        // Any flag outside the three documented ones is logged and dropped.
        if (444 != flag && 2015 != flag && 2022 != flag) {
            return;
        }

        try {
            // getString throws JSONException on a missing key, and so does invalid JSON; the
            // exception is caught below, so that report is skipped. Under 2022, a missing name
            // after a present tokenKey still leaves _token updated.
            JSONObject parameters = new JSONObject(json);
            if (2022 == flag) {
                _token = parameters.getString("tokenKey");
                _userId = parameters.getString("name");
                return;
            }

            String serverId = parameters.getString("unitserverid");
            String roleId = parameters.getString("roleid");
            String roleName = parameters.getString("rolename");
            String roleLevel = parameters.getString("rolelevel");

            Bundle bundle = new Bundle();
            bundle.putString("user_id", _userId);//用户Id
            bundle.putString("role_id", roleId);//角色id
            bundle.putString("role_name", roleName);//角色名
            bundle.putString("server_id", serverId);//服务器id
            // Role level goes out as a string here, while purchase sends role_rank as an int.
            bundle.putString("role_rank", roleLevel);//角色的等级,type String


            // Create-role and enter-server reports share one bundle and differ only in the action
            // code.
            if (444 == flag) {
                //创角
                GYLogUtil.showLog("创号");
                bundle.putInt("action", Constants.EventCode.ON_ROLE_CREATE);
                velvonexSDK.uploadUserData(bundle);
            } else if (2015 == flag) {
                //进入服务器
                GYLogUtil.showLog("进入服务器");
                bundle.putInt("action", Constants.EventCode.ON_ENTER_SERVER);
                velvonexSDK.uploadUserData(bundle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
