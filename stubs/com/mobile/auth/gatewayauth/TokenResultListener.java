// Stand-in for the one-click number-auth SDK (a sign-in service, not rebuilt).
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
  void onTokenSuccess(String result);
  void onTokenFailed(String result);
}
