/*
 * Receives the WeChat SDK callback Intent, both when the activity is created and when an Intent is
 * re-delivered to a running instance, and relays the outcome to WeChatAuthState. handleIntent lets
 * the SDK dispatch to onReq or onResp, and an Intent the SDK rejects fails the pending sign-in
 * instead. Each of these paths finishes the activity, so it lives only long enough to relay a
 * single callback.
 */
package com.elnolor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.jvm.internal.Intrinsics;

public abstract class WeChatAuthActivity extends Activity implements IWXAPIEventHandler {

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
        // setIntent keeps getIntent() in step with the most recent delivery rather than the one
        // that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // A false return means the SDK did not recognise the Intent, so the waiting promise is
        // rejected now instead of being left for the timeout.
        if (!api.handleIntent(intent, this)) {
            WeChatAuthState.INSTANCE.reject("E_WECHAT_CALLBACK", "微信授权回调无效");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // Requests coming from WeChat are not handled; the activity simply closes.
        finish();
    }

    @Override
    public void onResp(BaseResp response) {
        Intrinsics.checkNotNullParameter(response, "response");
        // Only a SendAuth response carries the code and state that WeChatAuthState checks; any
        // other response type fails the attempt.
        if (response instanceof SendAuth.Resp) {
            WeChatAuthState.INSTANCE.onResponse((SendAuth.Resp) response);
        } else {
            WeChatAuthState.INSTANCE.reject("E_WECHAT_CALLBACK", "微信返回了未知授权结果");
        }
        finish();
    }
}
