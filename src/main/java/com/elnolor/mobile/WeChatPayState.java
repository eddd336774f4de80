/*
 * Tracks one WeChat Pay attempt and settles its Promise once, either from the pay callback or from
 * one of three main-thread timers. These are a 600 s overall timeout, a 5 s wait after the user
 * returns without a result, and an 8 s check that the app was really left after WeChat was
 * launched. The pause and resume hooks flip leftForWeChat to decide which timer applies. Every
 * exit goes through takePendingPromise, which clears the state and cancels all three timers.
 */
package com.elnolor.mobile;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelpay.PayResp;

import kotlin.jvm.internal.Intrinsics;

public final class WeChatPayState {

    public static final WeChatPayState INSTANCE = new WeChatPayState();
    private static final long CALLBACK_TIMEOUT_MS = 600_000L;
    private static final long PAUSE_GRACE_MS = 5_000L;
    private static final long LAUNCH_GRACE_MS = 8_000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Promise pendingPromise;
    private static boolean leftForWeChat;

    private static final Runnable timeoutTask = () -> INSTANCE.reject(
            "E_WECHAT_PAY_TIMEOUT",
            "支付结果待确认"
    );

    private static final Runnable missingResultTask = () -> INSTANCE.reject(
            "E_WECHAT_PAY_CALLBACK_MISSING",
            "支付结果待确认"
    );

    // Fails the payment if the app was never left after launching WeChat
    private static final Runnable launchCheckTask = () -> {
        // If the attempt has already ended, the reject() call below does nothing.
        if (!leftForWeChat) {
            INSTANCE.reject("E_WECHAT_PAY_LAUNCH", "无法打开微信支付");
        }
    };

    private WeChatPayState() {}

    public final synchronized boolean begin(Promise promise) {
        Intrinsics.checkNotNullParameter(promise, "promise");
        if (pendingPromise != null) return false;

        pendingPromise = promise;
        // Unlike the sign-in flow, no state string is kept; a pay response is accepted whenever a
        // promise is pending.
        leftForWeChat = false;
        handler.postDelayed(timeoutTask, CALLBACK_TIMEOUT_MS);
        return true;
    }

    public final synchronized void onAppPaused() {
        if (pendingPromise == null) return;

        leftForWeChat = true;
        handler.removeCallbacks(missingResultTask);
        // A pause shows that WeChat opened, so the launch check is dropped, and any grace timer
        // left from an earlier return is cancelled.
        handler.removeCallbacks(launchCheckTask);
    }

    public final synchronized void onAppResumed() {
        if (pendingPromise == null || !leftForWeChat) return;

        leftForWeChat = false;
        // The earlier grace task needs no removal here: reaching this line requires a prior pause,
        // and onAppPaused has already removed it.
        handler.postDelayed(missingResultTask, PAUSE_GRACE_MS);
    }

    public final synchronized void scheduleLaunchCheck() {
        // Does nothing unless begin() has already claimed the slot; if a pause came first, WeChat
        // evidently opened and no check is queued.
        if (pendingPromise == null || leftForWeChat) return;

        handler.postDelayed(launchCheckTask, LAUNCH_GRACE_MS);
    }

    public final synchronized void onPayResponse(PayResp response) {
        Intrinsics.checkNotNullParameter(response, "response");
        // The promise is taken before the null check, so all timers are cancelled even when
        // nothing was pending.
        Promise promise = takePendingPromise();
        if (promise == null) return;

        WritableMap params = Arguments.createMap();
        params.putInt("errCode", response.errCode);
        // The promise resolves whatever errCode is, so the caller must inspect errCode to judge
        // the payment.
        params.putString("errStr", response.errStr);
        promise.resolve(params);
    }

    public final synchronized void reject(String code, String message) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        Promise promise = takePendingPromise();
        if (promise != null) {
            promise.reject(code, message);
        }
    }

    /**
     * The single exit for every path. It returns the pending promise, or null, after clearing the
     * fields and cancelling all three timers, so a timer that fires later finds nothing to settle.
     */
    private synchronized Promise takePendingPromise() {
        Promise promise = pendingPromise;
        pendingPromise = null;
        leftForWeChat = false;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(missingResultTask);
        handler.removeCallbacks(launchCheckTask);
        return promise;
    }
}
