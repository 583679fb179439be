/*
 * Read-only configuration values: app id, channel id, pay sign, AppsFlyer key and debug flag.
 */
package com.velvonex.sdk.iapi.common;

public interface ISDKParams {
  public String getAppId();
  public String getChannelId();
  public String getPaySign();
  public String getAppsFlyerKey();
  public boolean getDebugModel();
}
