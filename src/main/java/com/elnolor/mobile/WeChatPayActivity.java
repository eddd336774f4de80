/*
 * Receives the WeChat SDK callback Intent for payments, on creation and on re-delivery, and
 * forwards the result to WeChatPayState. The SDK dispatches to onReq or onResp, and an Intent the
 * SDK does not accept rejects the pending payment instead. Each of these paths then finishes the
 * activity, so it stays open only to relay one callback.
 */
package com.elnolor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.jvm.internal.Intrinsics;

public abstract class WeChatPayActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Updating the stored Intent means that later calls to getIntent() return this delivery
        // rather than the original one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // When the SDK cannot parse the Intent, the payment promise is rejected immediately
        // instead of waiting up to 600 s for the timeout.
        if (!api.handleIntent(intent, this)) {
            WeChatPayState.INSTANCE.reject("E_WECHAT_PAY_CALLBACK", "微信支付回调无效");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // Requests coming from WeChat are ignored, and the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        Intrinsics.checkNotNullParameter(response, "response");
        // Only a PayResp carries a payment result; any other response type rejects the pending
        // payment.
        if (response instanceof PayResp) {
            WeChatPayState.INSTANCE.onPayResponse((PayResp) response);
        } else {
            WeChatPayState.INSTANCE.reject("E_WECHAT_PAY_CALLBACK", "未知微信支付结果");
        }
        finish();
    }
}
