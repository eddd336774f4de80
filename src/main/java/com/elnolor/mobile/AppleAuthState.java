/*
 * Holds at most one in-flight Apple sign-in as a static Promise plus the state string it was
 * started with, with every access locked on the singleton. begin() claims the slot. Either
 * reject() or handleRedirect() later settles the promise and clears both fields, so a new attempt
 * can start only after the previous one has ended.
 */
package com.elnolor.mobile;

import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import kotlin.jvm.internal.Intrinsics;

public final class AppleAuthState {

    public static final AppleAuthState INSTANCE = new AppleAuthState();

    private static Promise pendingPromise;
    private static String pendingState;

    private AppleAuthState() {}

    public final synchronized boolean begin(Promise promise, String state) {
        Intrinsics.checkNotNullParameter(promise, "promise");
        Intrinsics.checkNotNullParameter(state, "state");
        // Returns false instead of replacing the pending promise, so a second caller can never
        // orphan the first one.
        if (pendingPromise != null) return false;

        pendingPromise = promise;
        pendingState = state;
        return true;
    }

    public final synchronized void reject(String code, String message) {
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(message, "message");
        Promise promise = pendingPromise;
        if (promise == null) return;

        pendingPromise = null;
        pendingState = null;
        promise.reject(code, message);
    }

    public final synchronized void handleRedirect(Uri uri) {
        Promise promise = pendingPromise;
        if (promise == null) return;

        String state = pendingState;
        // Both fields are cleared before any validation, so every redirect ends the attempt
        // whether or not it is valid; a replayed redirect then finds no promise and is ignored.
        pendingPromise = null;
        pendingState = null;

        // The redirect must come back on the expected host with the state issued in begin()
        if (
                uri == null
                || !Intrinsics.areEqual(uri.getHost(), "apple-auth")
                || !Intrinsics.areEqual(uri.getQueryParameter("state"), state)
        ) {
            promise.reject("E_APPLE_STATE", "Apple 登录校验已失效，请重试");
            return;
        }

        // A redirect that passes the host and state checks but carries an error parameter is
        // reported as a cancellation.
        if (uri.getQueryParameter("error") != null) {
            promise.reject("E_APPLE_CANCELLED", "已取消 Apple 登录");
            return;
        }

        // Only the echoed state is returned to JS; no other query values from the redirect are
        // passed on.
        WritableMap params = Arguments.createMap();
        params.putString("state", state);
        promise.resolve(params);
    }

    public final synchronized boolean isPending() {
        return pendingPromise != null;
    }
}
