// Stand-in for WeChat's OpenSDK: the payment answer.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class PayResp extends BaseResp {}
