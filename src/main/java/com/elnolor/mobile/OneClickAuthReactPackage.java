/*
 * Registers OneClickAuthModule with React Native. Each call builds a new module for the given
 * context, and the package adds no view managers.
 */
package com.elnolor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class OneClickAuthReactPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return CollectionsKt.listOf(new OneClickAuthModule(context));
    }

    @Override
    public List createViewManagers(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The package provides no native views, only the module above.
        return CollectionsKt.emptyList();
    }
}
