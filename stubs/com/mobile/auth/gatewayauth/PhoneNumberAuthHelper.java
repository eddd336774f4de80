// Stand-in for the one-click number-auth SDK (a sign-in service, not rebuilt): no carrier gateway
// answers here, so every environment check and token request fails with code 600008.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public final class PhoneNumberAuthHelper {
  private TokenResultListener listener;
  private String sdkInfo;
  private AuthUIConfig uiConfig;
  private AuthUIControlClickListener clickListener;
  private Runnable pageDrawnListener;
  private final Reporter reporter = new Reporter();

  private PhoneNumberAuthHelper(TokenResultListener listener) { this.listener = listener; }

  /**
   * Each call builds a new helper, unlike the SDK's getInstance, which hands back one shared
   * instance, so listeners and settings set on an earlier helper do not carry over.
   */
  public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    return new PhoneNumberAuthHelper(listener);
  }

  public Reporter getReporter() { return reporter; }

  public void setAuthSDKInfo(String info) { sdkInfo = info; }

  public void setAuthListener(TokenResultListener listener) { this.listener = listener; }

  public void setAuthUIConfig(AuthUIConfig config) { uiConfig = config; }

  public void setUIClickListener(AuthUIControlClickListener listener) { clickListener = listener; }

  public void setPageDrawnListener(Runnable listener) { pageDrawnListener = listener; }

  public void checkEnvAvailable(int type) { fail(); }

  public void accelerateLoginPage(int timeout, PreLoginResultListener listener) { listener.onTokenFailed("", "{\"code\":\"600008\"}"); }

  public void getLoginToken(Context context, int timeout) { fail(); }

  public void hideLoginLoading() {}

  public void quitLoginPage() {}

  public void removeAuthRegisterViewConfig() { clickListener = null; pageDrawnListener = null; }

  private void fail() {
    if (listener != null) listener.onTokenFailed("{\"code\":\"600008\",\"msg\":\"" + (sdkInfo == null || sdkInfo.isEmpty() ? "no SDK key" : "no carrier gateway") + "\"}");
  }

  public static final class Reporter {
    private boolean loggerEnabled = true;

    public void setLoggerEnable(boolean enabled) { loggerEnabled = enabled; }
  }
}
