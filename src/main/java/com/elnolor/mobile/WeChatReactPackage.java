/*
 * Exposes the WeChat sign-in, WeChat Pay and Apple sign-in native modules to React Native as one
 * package. Each module is created anew for the supplied context, and no view managers are added.
 */
package com.elnolor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class WeChatReactPackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // Typing the array as NativeModule lets listOf combine the three module classes into one
        // list.
        return CollectionsKt.listOf(new NativeModule[]{
                new WeChatAuthModule(reactContext),
                new WeChatPayModule(reactContext),
                new AppleAuthModule(reactContext)
        });
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }
}
