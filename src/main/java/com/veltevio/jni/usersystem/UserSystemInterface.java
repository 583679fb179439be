/*
 * Contract that every user-system adapter fulfils for UserSystemManager: activity and debug setup,
 * SDK init, login, logout, user center, update download, payment types and purchase, game end, an
 * extension call that takes a method id and a JSON string, and the agent id.
 */
package com.veltevio.jni.usersystem;

import android.app.Activity;

public interface UserSystemInterface {
	public abstract void setActivity(Activity activity);
	public abstract Activity getActivity();
	
	public abstract void setDebugMode(boolean isDebugMode);

	// 初始化SDK
	public abstract void initSDK();

	// 登陆
	public abstract void login();

	// 登出
	public abstract void logout();

	// 是否有用户中心
	public abstract boolean hasUserCenter();

	// 打开用户中心
	public abstract void openUserCenter();

	// 更新下载
	public abstract void update(String updateAddress);

	// 支付相关
	public abstract UserSystemConfig.USPayType[] getSupportPayType();
	public abstract void purchase(  ProductInfo product, UserSystemConfig.USPayType type);
	public abstract void gameEnd();
	
	// 扩展API
	public abstract void extraAPI(int methodID, String jsonString);
	public abstract String getAgent();
}
