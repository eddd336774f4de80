// Stand-in for WeChat's OpenSDK (a sign-in and billing service, not rebuilt): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
  public abstract String command();
}
