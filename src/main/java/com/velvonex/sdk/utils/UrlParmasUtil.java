/*
 * Builds MD5 request signatures for account, binding, payment and invite calls. Each method reads
 * fixed keys from a Bundle and URL-encodes the values. It joins them as key=value pairs with '&'
 * in a fixed order, adds a secret (JH_SIGN or the SdkInfo pay sign) and returns Cryptography.md5
 * of the text. No state is kept between calls. Key names, order and encoding are all part of the
 * hashed text, so changing any of them changes the signature.
 */
package com.velvonex.sdk.utils;

import android.content.Context;
import android.os.Bundle;

import com.velvonex.sdk.common.SdkInfo;

import java.net.URLEncoder;

public class UrlParmasUtil {
	/**
	 * Secret added as the jh_sign pair by every method that takes no Context; it is never read
	 * from params.
	 */
	private static final String JH_SIGN = "YOUR_JH_SIGN";

	/**
	 * The password goes through StringUtil.generatePassword first, so the hash covers the
	 * transformed value. A missing key makes getString return null, which URLEncoder.encode
	 * rejects with a NullPointerException, so all six keys must be present.
	 */
	public static String getRegistSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		// Keys follow alphabetical order; URLEncoder turns spaces into '+', so extra_data "a b"
		// becomes "extra_data=a+b".
		str.append("extra_data=").append(URLEncoder.encode(params.getString("extra_data")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&password=").append(URLEncoder.encode(StringUtil.generatePassword(params.getString("password"))));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		str.append("&user_name=").append(URLEncoder.encode(params.getString("user_name")));

		return Cryptography.md5(str.toString());
	}

	/**
	 * Same layout as registration, without the password and user_name pairs.
	 */
	public static String getGuestLoginSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		str.append("extra_data=").append(URLEncoder.encode(params.getString("extra_data")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));

		return Cryptography.md5(str.toString());
	}

	/**
	 * The open_id and platform pairs take the place of password and user_name.
	 */
	public static String getOtherPlatformRegistSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		str.append("extra_data=").append(URLEncoder.encode(params.getString("extra_data")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&open_id=").append(URLEncoder.encode(params.getString("open_id")));
		str.append("&platform=").append(URLEncoder.encode(params.getString("platform")));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));

		return Cryptography.md5(str.toString());
	}

	/**
	 * No jh_channel or extra_data pair, and the password is encoded as supplied, with no
	 * generatePassword step.
	 */
	public static String getBindVelvonexPlatformSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		str.append("jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&open_id=").append(URLEncoder.encode(params.getString("open_id")));
		str.append("&password=").append(URLEncoder.encode(params.getString("password")));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		str.append("&user_name=").append(URLEncoder.encode(params.getString("user_name")));

		return Cryptography.md5(str.toString());
	}
	/**
	 * Same as getBindVelvonexPlatformSign, but signs platform instead of password.
	 */
	public static String getBindOtherPlatformSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		str.append("jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&open_id=").append(URLEncoder.encode(params.getString("open_id")));
		str.append("&platform=").append(URLEncoder.encode(params.getString("platform")));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		str.append("&user_name=").append(URLEncoder.encode(params.getString("user_name")));
		return Cryptography.md5(str.toString());
	}
	/**
	 * 生成订单参数
	 */
	public static String getOrderSign(Context context, Bundle params) {
		// Uses the SdkInfo pay sign instead of JH_SIGN; order_data comes before extra_data, and
		// that position is part of the hash.
		StringBuilder str = new StringBuilder();
		str.append("order_data=").append(URLEncoder.encode(params.getString("order_data")));
		str.append("&extra_data=").append(URLEncoder.encode(params.getString("extra_data")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&pay_sign=").append(URLEncoder.encode(SdkInfo.newInstance(context).getPaySign()));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));

		return Cryptography.md5(str.toString());
	}

	// oneStore平台
	public static String getOneStoreSign(Context context, Bundle params) {
		StringBuilder str = new StringBuilder();
		// getInt yields 0 for a missing key instead of null, so amount 500 becomes "amount=500".
		str.append("amount=").append(URLEncoder.encode("" + params.getInt("amount")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&order_id=").append(URLEncoder.encode(params.getString("order_id")));
		str.append("&pay_sign=").append(URLEncoder.encode(SdkInfo.newInstance(context).getPaySign()));

		return Cryptography.md5(str.toString());
	}

	// facebook邀请时的sign
	public static String getFacebookInviteSign(Context context, Bundle params) {
		// Values are appended unencoded, so a missing key adds the text "null" instead of
		// throwing. jh_app_id comes from SdkInfo, and the pay sign is appended bare at the end.
		// Example: from_open_id a, app id 7, time 100, to_open_id b and pay sign K hash
		// "from_open_id=a&jh_app_id=7&time=100&to_open_id=bK".
		StringBuilder str = new StringBuilder();
		str.append("from_open_id=").append(params.getString("from_open_id"));
		str.append("&jh_app_id=").append(SdkInfo.newInstance(context).getAppId());
		str.append("&time=").append(params.getString("time"));
		str.append("&to_open_id=").append(params.getString("to_open_id"));
		str.append(SdkInfo.newInstance(context).getPaySign());
		return Cryptography.md5(str.toString());
	}
	
	// 获取验证码
	public static String getVerificationCodeSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		str.append("email=").append(URLEncoder.encode(params.getString("email")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		return Cryptography.md5(str.toString());
	}

	// 修改密码
	public static String getChangePasswordSign(Bundle params) {
		// new_password is transformed like the registration password, and verify_code is signed
		// last.
		StringBuilder str = new StringBuilder();
		str.append("email=").append(URLEncoder.encode(params.getString("email")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&new_password=").append(URLEncoder.encode(StringUtil.generatePassword(params.getString("new_password"))));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		str.append("&verify_code=").append(URLEncoder.encode(params.getString("verify_code")));
		return Cryptography.md5(str.toString());
	}

	// 校验是否已经绑定平台
	public static String getCheckBindPlatformSign(Bundle params) {
		// Signs only the identity, channel and time fields, with no password or code.
		StringBuilder str = new StringBuilder();
		str.append("jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		str.append("&user_name=").append(URLEncoder.encode(params.getString("user_name")));
		return Cryptography.md5(str.toString());
	}
	
	// 绑定邮箱
	public static String getBindEmailSign(Bundle params) {
		StringBuilder str = new StringBuilder();
		str.append("email=").append(URLEncoder.encode(params.getString("email")));
		str.append("&jh_app_id=").append(URLEncoder.encode(params.getString("jh_app_id")));
		str.append("&jh_channel=").append(URLEncoder.encode(params.getString("jh_channel")));
		str.append("&jh_sign=").append(URLEncoder.encode(JH_SIGN));
		str.append("&time=").append(URLEncoder.encode(params.getString("time")));
		str.append("&user_name=").append(URLEncoder.encode(params.getString("user_name")));
		str.append("&verify_code=").append(URLEncoder.encode(params.getString("verify_code")));
		return Cryptography.md5(str.toString());
	}

}
