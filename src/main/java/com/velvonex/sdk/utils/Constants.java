/*
 * Gathers the SDK's shared constants: a debug switch, event codes, account and login kinds,
 * request parameter keys, endpoint addresses, result status codes and pay channels. Every nested
 * class only holds static values and has no behavior, so other code reads them directly;
 * ProtocolDialog, for example, reports StatusCode.PROTOCOL_CONFIRM. Status codes sit in ranges: 0
 * to 15 for account flows, 100 to 102 for init, 200 to 212 for pay, 300 to 302 for sharing and 400
 * to 403 for invites.
 */
package com.velvonex.sdk.utils;

public class Constants {
    /**
     * Not final, so any code can switch it at run time and every later reader sees the new value;
     * it is the only mutable field in this class.
     */
    public static boolean DEBUG = false;

    /**
     * CP通知SDK事件的事件码
     */
    public static final class EventCode {
        //onCreate 必选
        public static final int ON_CREATE = 0X01;
        //onPause 必选
        public static final int ON_PAUSE = 0X02;
        //onResume 必选
        public static final int ON_RESUME = 0X03;
        //onPaySuccess
        public static final int ON_PAY_SUCCESS = 0X04;
        //onLoginSuccess
        public static final int ON_LOGIN_SUCCESS = 0X05;
        //声明 Application 必选
        public static final int ON_APPLICATION_CREATE = 0X0A;
        //角色上报
        public static final int ON_ROLE_CREATE = 0X09;
        //支付通知
        public static final int ON_CHARGE_REQUEST = 0X07;
        //玩家登录成功进入游戏时通知
        public static final int ON_ENTER_SERVER = 0X08;
    }


    /**
     * 1.官方账号的userType为0，游客类型的userType 为1
     * 2.facebook类型userType为2
     * 3.google登录类型的userType 为3
     */
    public static final class UserType{
        /**
         * UserType and LoginType agree on 2 and 3 for Facebook and Google. In UserType, 1 means a
         * guest, while in LoginType it means the official login, and only UserType uses 0, so the
         * two sets cannot be swapped.
         */
        public static final int OFFICIAL = 0;
        public static final int GUEST = 1;
        public static final int FACEBOOK = 2;
        public static final int GOOGLE = 3;
    }

    /**
     * 参数KEY
     */
    public static final class ParamsKey {
        /**
         * 公共参数
         */
        public static final String TIME = "time";
        /**
         * Each string value, not the constant name, is what ends up as a key, so renaming a
         * constant leaves every key as it was while editing a value changes the key itself.
         */
        public static final String JH_APP_ID = "jh_app_id";
        public static final String JH_CHANNEL = "jh_channel";
        public static final String JH_STORE_NAME = "jh_store_name";
        public static final String JH_SDK_VERSION = "jh_sdk_version";
        public static final String JH_SIGN = "jh_sign";
        public static final String SRC_ACTIVITY = "src_activity";
        public static final String CHANNEL_DATA = "channel_data";
        /**
         * code
         */
        public static final String STATUS_CODE = "status_code";
        /**
         * msg
         */
        public static final String MSG = "msg";
        /**
         * 登录渠道
         */
        public static final String LOGIN_TYPE = "login_type";
        /**
         * 语言
         */
        public static final String LANGUAGE = "l";
        /**
         * AccessToken
         */
        public static final String ACCESS_TOKEN = "access_token";
        /**
         * 开放平台给的openId
         */
        public static final String OPEN_ID = "open_id";
        /**
         * 平台类型
         */
        public static final String PLATFORM = "platform";
        /**
         * 用户昵称
         */
        public static final String NICK_NAME = "nick_name";
        /**
         * 用户id
         */
        public static final String USER_ID = "user_id";
        /**
         * 用户名
         */
        public static final String USER_NAME = "user_name";
        /**
         * 平台登录用户唯一标识
         */
        public static final String TID = "tid";
        /**
         * 登录密码
         */
        public static final String PASSWORD = "password";
        /**
         * 邮箱 / 用户名
         */
        public static final String EMAIL = "email";
        /**
         * 验证码
         */
        public static final String VERIFY_CODE = "verify_code";

        /**
         * 新密码（用于修改密码）
         */
        public static final String NEW_PASSWORD = "new_password";
        /**
         * 是否使用md5加密过的密码
         */
        public static final String IS_MD5_PASSWORD = "is_md5_password";
        /**
         * 当需要激活账号（type==2）的时候，返回结果中包含该flag = true
         * flag = false 表示其他行为
         */
        public static final String FLAG = "flag";
        /**
         * 支付接口
         */
        public static final String PAY_INFO = "pay_info";
        /**
         * PAY_SIGN is a separate key from JH_SIGN, so a pay request can hold both values side by
         * side.
         */
        public static final String PAY_SIGN = "pay_sign";

        /**
         * ORDER_ID and CP_TRADE_NO are distinct keys, so one order can carry both values at once.
         */
        public static final String ORDER_ID = "order_id";
        public static final String NOTIFY_URL = "notify_url";
        public static final String CP_TRADE_NO = "cp_trade_no";
        public static final String ORDER_EXTRA = "order_extra";
        public static final String EXTRA_DATA = "extra_data";
        /**
         * 支付参数
         */
        public static final String ORDER_DATA = "order_data";
        public static final String PRODUCT_ID = "product_id";
        public static final String PRODUCT_NAME = "product_name";
        public static final String AMOUNT = "amount";
        public static final String CURRENCY_CODE = "currency_code";
        public static final String PRODUCT_DESCRIBE = "product_describe";
        public static final String EXCHANGE_RATE = "exchange_rate";
        /**
         * 额外参数
         */
        public static final String USER_INFO = "user_info";
        public static final String ROLE_ID = "role_id";
        public static final String ROLE_NAME = "role_name";
        public static final String SERVER_ID = "server_id";
        public static final String ROLE_RANK = "role_rank";

        /**
         * Three product id keys, one per store or channel, so one order can hold the id for each
         * under its own key.
         */
        public static final String GOOGLE_PRODUCT_ID = "google_product_id";
        public static final String ONE_STORE_PRODUCT_ID = "one_store_product_id";
        public static final String PAY_CHANNEL_PRODUCT_ID = "channel_product_id";

        public static final String USER_TYPE = "user_type";

        /**
         * 发送邀请者的openId
         */
        public static final String FACEBOOK_FROM_OPEN_ID = "from_open_id";
        /**
         * 被邀请者的openId
         */
        public static final String FACEBOOK_TO_OPEN_ID = "to_open_id";

        /**
         * 新容器参数
         */
        public static final String CONTEXT = "context";
        public static final String ACTION_PARAMS = "action_params";
        public static final String ACTION = "action";

    }

    /**
     * Each endpoint has a release form and a *_DEBUG form, though MyCard and MOL put DEBUG_ first
     * in the name instead. Release forms use the account or pay host, and most debug forms point
     * at the test host under an oauthhw or payhw path, while LOGIN and LOGIN_DEBUG hold the same
     * address.
     */
    public static final class Url {
        public static final String CHECK_BIND_PLATFORM = "https://account.gamesdk.example/user/checkBindPlatform";
        public static final String CHECK_BIND_PLATFORM_DEBUG = "https://test.gamesdk.example/oauthhw/user/checkBindPlatform";
        public static final String REQUEST_VERIFICATION_CODE = "https://account.gamesdk.example/user/sendVerificationCode";
        public static final String REQUEST_VERIFICATION_CODE_DEBUG = "https://test.gamesdk.example/oauthhw/user/sendVerificationCode";
        public static final String BIND_OTHER_PLATFORM = "https://account.gamesdk.example/user/bindOpenUser";
        public static final String BIND_OTHER_PLATFORM_DEBUG = "https://test.gamesdk.example/oauthhw/user/bindOpenUser";
        public static final String BIND_EMAIL = "https://account.gamesdk.example/user/bindUserEmail";
        public static final String BIND_EMAIL_DEBUG = "https://test.gamesdk.example/oauthhw/user/bindUserEmail";
        public static final String CHANGE_PASSWORD = "https://account.gamesdk.example/user/outsideChangePwd";
        public static final String CHANGE_PASSWORD_DEBUG = "https://test.gamesdk.example/oauthhw/user/outsideChangePwd";
        public static final String REGIST = "https://account.gamesdk.example/user/userReg";
        public static final String REGIST_DEBUG = "https://test.gamesdk.example/oauthhw/user/userReg";
        public static final String GUEST_LOGIN = "https://account.gamesdk.example/user/quickReg";
        public static final String GUEST_LOGIN_DEBUG = "https://test.gamesdk.example/oauthhw/user/quickReg";
        public static final String OTHER_PLATFORM_LOGIN = "https://account.gamesdk.example/user/openReg";
        public static final String OTHER_PLATFORM_LOGIN_DEBUG = "https://test.gamesdk.example/Oauthhw/user/openReg";
        public static final String LOGIN = "https://account.gamesdk.example/oauth/authorize";
        public static final String LOGIN_DEBUG = "https://account.gamesdk.example/oauth/authorize";

        public static final String GET_ORDER_INFO = "https://pay.gamesdk.example/api/request";
        public static final String GET_ORDER_INFO_DEBUG = "https://test.gamesdk.example/payhw/api/request";
        /**
         * Both confirm addresses end in a %d placeholder and must go through String.format with
         * one integer first. For example, String.format(CONFIRM_ORDER_INFO, 42) ends in
         * /api/response/42, and a String argument throws IllegalFormatConversionException.
         */
        public static final String CONFIRM_ORDER_INFO = "https://pay.gamesdk.example/api/response/%d";
        public static final String CONFIRM_ORDER_INFO_DEBUG = "https://test.gamesdk.example/payhw/api/response/%d";

        /**
         * MyCard and MOL are page addresses on the pay host, apart from the /api/ endpoints above.
         */
        public static final String MY_CARD = "https://pay.gamesdk.example/myCard/index";
        public static final String DEBUG_MY_CARD = "https://test.gamesdk.example/payhw/MyCard/index";
        public static final String MOL = "https://pay.gamesdk.example/MOL/index";
        public static final String DEBUG_MOL = "https://test.gamesdk.example/payhw/MOL/index";

        public static final String SEND_FACEBOOK_INVITE_INFO = "https://account.gamesdk.example/user/inviteApi";
        public static final String SEND_FACEBOOK_INVITE_INFO_DEBUG = "https://test.gamesdk.example/oauthhw/user/inviteApi";

        public static final String GET_DEFAULT_PAY_TYPE = "https://pay.gamesdk.example/api/getServerStatic";
        public static final String GET_DEFAULT_PAY_TYPE_DEBUG = "https://test.gamesdk.example/payhw/api/getServerStatic";

        public static final String PAY_INDEX = "https://pay.gamesdk.example/Api/getPaytype";
        public static final String PAY_INDEX_DEBUG = "https://test.gamesdk.example/Payhw/Api/getPaytype";

        public static final String GET_PAY_CHANNEL_PRODUCT_ID = "https://pay.gamesdk.example/api/productIdMapping";
        public static final String GET_PAY_CHANNEL_PRODUCT_ID_DEBUG = "https://test.gamesdk.example/payhw/api/productIdMapping";

    }

    /**
     * 状态码
     */
    public static final class StatusCode {
        /**
         * The account codes are BASE plus an offset, so with BASE at 0 LOGIN_SUCCESS is 0 and
         * CONTINUE_GAME is 15. Changing BASE shifts only those, while the pay, init and Facebook
         * codes are literal numbers and stay put. No two codes share a value, so one int names one
         * outcome.
         */
        private static final int BASE = 0;
        //登录回调
        //登录成功
        public static final int LOGIN_SUCCESS = BASE;
        //登录失败
        public static final int LOGIN_FAIL = BASE + 1;
        //登录取消,例如 Facebook 登录未授权
        public static final int LOGIN_CANCEL = BASE + 2;
        //注册成功（返回结果中包含是否激活登录）
        public static final int REGIST_SUCCESS = BASE + 3;
        //注册失败
        public static final int REGIST_FAIL = BASE + 4;
        //协议面板
        public static final int PROTOCOL_CONFIRM = BASE + 5;
        //获取验证码成功
        public static final int GET_VERIFICATION_CODE_SUCCESS = BASE + 6;
        //获取验证码失败
        public static final int GET_VERIFICATION_CODE_FAIL = BASE + 7;
        //密码修改成功
        public static final int CHANGE_PASSWORD_SUCCESS = BASE + 8;
        //密码修改失败
        public static final int CHANGE_PASSWORD_FAIL = BASE + 9;
        //检查绑定第三方平台成功
        public static final int CHECK_BIND_PLATFORM_SUCCESS = BASE + 10;

        /**
         * From GET_VERIFICATION_CODE_SUCCESS (6) to BIND_EMAIL_FAIL (13), each success is even and
         * its failure is the next odd value.
         */
        public static final int CHECK_BIND_PLATFORM_FAIL = BASE + 11;

        public static final int BIND_EMAIL_SUCCESS = BASE + 12;

        public static final int BIND_EMAIL_FAIL = BASE + 13;

        public static final int EXIT_GAME = BASE + 14;

        public static final int CONTINUE_GAME = BASE + 15;

        /**
         * Written as 212, one past START_WEB_PAY (211), so it belongs to the fixed pay block
         * rather than following BASE.
         */
        public static final int START_PAY_ERROR= 212;

        //支付结果
        //支付成功
        public static final int PAY_SUCCESS = 200;
        //取消支付
        public static final int PAY_CANCEL = 201;
        //支付失败
        public static final int PAY_FAIL = 202;

        /**
         * Order lookup and order confirm use the pairs 203/204 and 205/206, success first.
         */
        public static final int GET_ORDER_INFO_SUCCESS = 203;

        public static final int GET_ORDER_INFO_FAIL = 204;

        public static final int CONFIRM_ORDER_SUCCESS = 205;

        public static final int CONFIRM_ORDER_FAIL = 206;

        /**
         * ONE_STORE_PAY_SUCCESS (207) is a separate value from PAY_SUCCESS (200), so a check for
         * 200 alone does not match it.
         */
        public static final int ONE_STORE_PAY_SUCCESS = 207;

        public static final int GET_PAY_CHANNEL_PRODUCT_ID_SUCCESS = 208;

        /**
         * Values 208 to 212 continue the pay block with no gap, up to START_PAY_ERROR.
         */
        public static final int CONSUME_GOOGLE_INVENTORY = 209;
        /**
         * 开始调用google pay，oneStore pay(原生支付)
         */
        public static final int START_NATIVE_PAY =210;

        /**
         * 开始调用 mol，mycard等(web支付)
         */
        public static final int START_WEB_PAY =211;

        //初始化回调
        //初始化成功
        public static final int INIT_SUCCESS = 100;
        //初始化失败
        public static final int INIT_FAIL = 101;

        //SDK未初始化，未调用Init()
        public static final int SDK_NO_INIT = 102;

        //facebook回调
        //获取可邀请的朋友id成功
        public static final int GET_INVITABLE_FRIENDS_SUCCESS = 400;
        //获取可邀请的朋友id失败
        public static final int GET_INVITABLE_FRIENDS_FAIL = 401;
        //邀请好友成功
        public static final int INVITE_FRIEND_SUCCESS = 402;
        //邀请好友失败
        public static final int INVITE_FRIEND_FAIL = 403;
        //分享成功
        public static final int FACEBOOK_SHARE_SUCCESS = 300;
        //分享取消
        public static final int FACEBOOK_SHARE_CANCEL = 301;
        //分享失败
        public static final int FACEBOOK_SHARE_FAIL = 302;


    }

    /**
     * Starts at BASE + 1, so no login type has the value 0 and a 0 read as a login type matches
     * none; the five types run from 1 to 5 without gaps.
     */
    public static final class LoginType {
        /**
         * Private, so only the offsets inside LoginType depend on it; StatusCode and PayType each
         * keep their own BASE, also 0.
         */
        private static final int BASE = 0;
        //聚合登录（官方登录）
        public static final int VELVONEX = BASE + 1;
        //Facebook登录
        public static final int FACEBOOK = BASE + 2;
        //Google 登录
        public static final int GOOGLE = BASE + 3;
        //Wechat 登录
        public static final int WECHAT = BASE + 4;
        //绑定账号
        public static final int BIND_ACCOUNT = BASE + 5;

    }

    /**
     * Pay types are not contiguous: 1, 2, 3, 5 and 7, with 4 and 6 unused here, so they cannot
     * serve as a dense array index or loop range.
     */
    public static final class PayType {
        private static final int BASE = 0;
        //Google Play
        public static final int GOOGLE_PLAY = BASE + 1;
        //MyCard
        public static final int MY_CARD = BASE + 2;
        public static final int PAYMENT_WALL = BASE + 3;
        //MOL
        public static final int MOL = BASE + 5;

        public static final int ONE_STORE = BASE + 7;
    }
}
