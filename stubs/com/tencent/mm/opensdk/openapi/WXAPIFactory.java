// Stand-in for WeChat's OpenSDK (a sign-in and billing service, not rebuilt). WeChat counts as
// installed when Android knows the com.tencent.mm package; a request is an intent to that package.
// WeChat's answer is an intent to the app's wxapi activity with the extras "wechat.command"
// ("auth" or "pay"), "wechat.errCode", "wechat.errStr", "wechat.code" and "wechat.state". This
// stand-in answers every payment unpaid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
  private WXAPIFactory() {}

  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return new IWXAPI() {
      private String registered;

      @Override public boolean registerApp(String id) { registered = id; return id != null && !id.isEmpty(); }

      @Override public boolean isWXAppInstalled() {
        try {
          context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
          return true;
        } catch (PackageManager.NameNotFoundException e) {
          return false;
        }
      }

      @Override public boolean sendReq(BaseReq request) {
        if (registered == null || !isWXAppInstalled()) return false;
        Intent intent = new Intent("com.tencent.mm.opensdk.REQUEST").setPackage("com.tencent.mm")
            .putExtra("wechat.command", request.command()).putExtra("wechat.appId", registered)
            .putExtra("wechat.caller", context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (request instanceof SendAuth.Req) intent.putExtra("wechat.state", ((SendAuth.Req) request).state);
        context.startActivity(intent);
        return true;
      }

      @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        String command = intent == null ? null : intent.getStringExtra("wechat.command");
        if ("auth".equals(command)) {
          SendAuth.Resp response = new SendAuth.Resp();
          response.errCode = intent.getIntExtra("wechat.errCode", -1);
          response.errStr = intent.getStringExtra("wechat.errStr");
          response.code = intent.getStringExtra("wechat.code");
          response.state = intent.getStringExtra("wechat.state");
          handler.onResp(response);
          return true;
        }
        if ("pay".equals(command)) {
          // No payment service stands behind this stand-in: every payment answer is unpaid.
          PayResp response = new PayResp();
          response.errCode = -2;
          response.errStr = "unpaid";
          handler.onResp(response);
          return true;
        }
        return false;
      }
    };
  }
}
