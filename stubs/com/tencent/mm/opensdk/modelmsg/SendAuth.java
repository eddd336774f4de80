// Stand-in for WeChat's OpenSDK: the login request and its answer.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
  private SendAuth() {}

  public static final class Req extends BaseReq {
    public String scope;
    public String state;

    @Override public String command() { return "auth"; }
  }

  public static final class Resp extends BaseResp {
    public String code;
    public String state;
  }
}
