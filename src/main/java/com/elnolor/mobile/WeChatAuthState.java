/*
 * Tracks a single WeChat sign-in from begin() to its result and turns it into a resolved or
 * rejected Promise. begin() arms a 120 s timeout on a main-thread Handler. The app's pause and
 * resume hooks record that the user left, and on return a 5 s grace task fails the attempt if no
 * callback has arrived by then. onResponse and reject both clear the fields and cancel both
 * delayed tasks, so each attempt is settled at most once.
 */
package com.elnolor.mobile;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import kotlin.jvm.internal.Intrinsics;

public final class WeChatAuthState {

    public static final WeChatAuthState INSTANCE = new WeChatAuthState();
    private static final long TIMEOUT_MS = 120_000L;
    private static final long CALLBACK_GRACE_MS = 5_000L;
    /**
     * The delayed tasks run on the main looper and come back in through reject(), which takes the
     * same lock as every other method here.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Promise pendingPromise;
    private static String pendingState;
    /**
     * Set while the app has been left during an attempt.
     */
    private static boolean leftForWeChat;

    /**
     * Fires 120000 ms after begin() unless a result cancels it first; because it goes through
     * reject(), it does nothing if the attempt has already ended.
     */
    private static final Runnable timeoutTask = () -> INSTANCE.reject(
            "E_WECHAT_TIMEOUT",
            "微信授权已超时，请重新登录"
    );

    private static final Runnable missingCallbackTask = () -> INSTANCE.reject(
            "E_WECHAT_CALLBACK_MISSING",
            "已返回应用，但未收到微信授权结果，请重新登录"
    );

    private WeChatAuthState() {}

    public final synchronized boolean begin(Promise promise, String state) {
        Intrinsics.checkNotNullParameter(promise, "promise");
        Intrinsics.checkNotNullParameter(state, "state");
        if (pendingPromise != null) return false;

        pendingPromise = promise;
        pendingState = state;
        leftForWeChat = false;
        handler.removeCallbacks(missingCallbackTask);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
        return true;
    }

    public final synchronized void onAppPaused() {
        if (pendingPromise == null) return;

        // Leaving the app cancels any running grace timer, so going out and back in restarts the 5
        // s window instead of queuing a second task.
        leftForWeChat = true;
        handler.removeCallbacks(missingCallbackTask);
    }

    // Back in the app after leaving it: give the callback a short grace period before failing
    public final synchronized void onAppResumed() {
        // A resume without an earlier pause, such as the first resume after begin(), does nothing;
        // only a real return from another app starts the grace timer.
        if (pendingPromise == null || !leftForWeChat) return;

        leftForWeChat = false;
        handler.removeCallbacks(missingCallbackTask);
        handler.postDelayed(missingCallbackTask, CALLBACK_GRACE_MS);
    }

    public final synchronized void onResponse(SendAuth.Resp response) {
        Intrinsics.checkNotNullParameter(response, "response");
        Promise promise = pendingPromise;
        if (promise == null) return;

        boolean hasState = response.state != null && response.state.length() != 0;
        boolean hasCode = response.code != null && response.code.length() != 0;
        // The state is enforced only when the response carries a state or a code. For example,
        // with pending "s1", a response state of "s2", or a null state alongside a code, is
        // rejected with E_WECHAT_STATE, while a response with neither resolves.
        if ((hasState || hasCode) && !Intrinsics.areEqual(response.state, pendingState)) {
            reject("E_WECHAT_STATE", "微信授权状态无效，请重新登录");
            return;
        }

        // Clearing the fields and cancelling the timers before resolve means that a late timeout
        // or grace task finds nothing pending.
        pendingPromise = null;
        pendingState = null;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(missingCallbackTask);
        leftForWeChat = false;

        WritableMap params = Arguments.createMap();
        // The promise resolves whatever errCode is, so the JS side must read errCode to tell
        // success from failure.
        params.putInt("errCode", response.errCode);
        params.putString("errStr", response.errStr);
        params.putString("code", response.code);
        params.putString("state", response.state);
        promise.resolve(params);
    }

    public final synchronized void reject(String code, String message) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        Promise promise = pendingPromise;
        // Does nothing when no attempt is pending, which makes duplicate or late rejections
        // harmless.
        if (promise == null) return;

        pendingPromise = null;
        pendingState = null;
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(missingCallbackTask);
        leftForWeChat = false;
        promise.reject(code, message);
    }
}
