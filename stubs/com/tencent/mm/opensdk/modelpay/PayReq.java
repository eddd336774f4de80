// Stand-in for WeChat's OpenSDK: the payment request.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class PayReq extends BaseReq {
  public String appId;
  public String partnerId;
  public String prepayId;
  public String packageValue;
  public String nonceStr;
  public String timeStamp;
  public String sign;

  /**
   * WeChat's own PayReq reports its kind through getType() as an int, whereas this stub names the
   * command by a string.
   */
  @Override public String command() { return "pay"; }
}
