/*
 * Classifies and checks user-entered names, emails, phone numbers, passwords and SMS codes with
 * regular expressions and number parsing. validatUserNameType runs the checks in a fixed order and
 * returns the code of the first that passes.
 */
package com.velvonex.sdk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {
	public static final int INVALID_NAME = -1;
	public static final int PHONE_NUMBER = 1;
	public static final int EMAIL = 2;
	public static final int CUSTOM_NAME = 3;
	public static final int ONE_CLICK = 4;
	/**
	 * The lookaheads reject all-digit and all-letter strings, so a match needs both letters and
	 * digits.
	 */
	private static final String regexCustomName = "^(?!\\d+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,12}$";
	private static final String emailRegex = "^([-_\\.]?[a-zA-Z0-9]+([-_\\.][a-zA-Z0-9]+)*)?@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})$";

	// [^4, 0-9]这里不是很准确
	private static final Pattern phoneNumPattern = Pattern.compile("^((13[0-9])|(15[^4, 0-9])|(18[0,5-9]))[0-9]{8}$");
	private static final Pattern emailPattern = Pattern.compile(emailRegex);
	private static final Pattern customPattern = Pattern.compile(regexCustomName);

	/**
	 * 验证用户名类型
	 */
	public static int validatUserNameType(String userName) {
		// An 11-digit string starting with 1 is a phone number before any other check runs.
		// "1234567890" fails the phone, email and custom checks and is ONE_CLICK. Null input
		// throws inside validateOneClickName.
		if (validatePhoneNum(userName)) {
			return PHONE_NUMBER;
		} else if (validateEmail(userName)) {
			return EMAIL;
		} else if (validateCustomUserName(userName)) {
			return CUSTOM_NAME;
		} else if (validateOneClickName(userName)) {
			return ONE_CLICK;
		} else {
			return INVALID_NAME;
		}
	}

	/**
	 * 验证当前新用户名称是否合法
	 */
	public static boolean validateOneClickName(String userName) {
		// Any 10-character string that Long.parseLong accepts passes, including one with a leading
		// sign.
		final int length = userName.length();
		if (length == 10) {
			try {
				Long.parseLong(userName);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("validateOneClickName: " + userName + ", is not a valid one_click_user name");
			}
		}
		return false;
	}

	/**
	 * 验证用户名称是否合法
	 */
	public static boolean validateUserName(String userName) {
		return Pattern.matches("[0-9a-zA-Z]{6,32}", userName);
	}

	/**
	 * 验证密码是否合法
	 */
	public static boolean validatePassword(String password) {
		if (password == null) {
			return false;
		}
		return Pattern.matches("[0-9a-zA-Z]{6,20}", password);
	}

	/**
	 * 验证邮箱是否合法
	 */
	public static boolean validateEmail(String email) {
		boolean flag = false;
		if (email != null && Pattern.matches(".*@.*", email)) {
			Matcher m = emailPattern.matcher(email);
			flag = m.matches();
			Log.d("validateEmail: " + email + ", is " + flag);
		}
		return flag;
	}

	/**
	 * 验证手机号是否合法
	 */
	public static boolean validatePhoneNum(String phoneNum) {
		boolean flag = false;
		if (phoneNum != null) {
			final int length = phoneNum.length();
			if (length == 11) {
				try {
					// A non-digit throws and is caught, giving false; "13800138000" passes.
					final int begin = Integer.valueOf(phoneNum.substring(0, 1));
					Log.d("begin: " + begin);
					if (begin == 1) {
						// 全部为数字时手机号合法
						Long.parseLong(phoneNum);
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("validatePhoneNum: " + phoneNum + ", is not number");
				}
			}
		}
		return flag;
	}

	/**
	 * 自定义用户名验证
	 */
	public static boolean validateCustomUserName(String customName) {
		boolean flag = false;
		if (customName != null) {
			final int length = customName.length();
			if ((length >= 6) && (length <= 12)) {
				final String charBegin = "[a-zA-Z]";
				// Must start with a letter: "abc123" passes, while "1abc23" and "abcdef" fail.
				if (Pattern.matches(charBegin, customName.substring(0, 1))) {
					final Matcher m = customPattern.matcher(customName);
					flag = m.matches();
				}
			}
		}
		return flag;
	}

	public static boolean isNotContainSpace(String str) {
		Pattern p = Pattern.compile("^[^\\s]+$");
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 验证短信验证码是否合法
	 */
	public static boolean validateSMSCode(String smsCode) {
		// Needs exactly six digits: "123456" passes and "12345 " fails.
		if (!(smsCode == null || smsCode.isEmpty())) {
			if (!smsCode.trim().isEmpty()) {
				Pattern pattern = Pattern.compile("^([0-9]{6})$");
				Matcher matcher = pattern.matcher(smsCode);
				return matcher.matches();
			}
		}
		return false;
	}
}
