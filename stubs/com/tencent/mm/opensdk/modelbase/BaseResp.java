// Stand-in for WeChat's OpenSDK: an answer from WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
  public int errCode;
  public String errStr;
}
