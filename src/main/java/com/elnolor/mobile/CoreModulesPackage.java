/*
 * Registers four native modules with React Native and no view managers. Every module is built on
 * the same application context.
 */
package com.elnolor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CoreModulesPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    // Each call builds fresh module instances, and list order is the registration order.
    return CollectionsKt.listOf(new ReactContextBaseJavaModule[] {
      new MobileIntegrityModule(reactContext),
      new ClientSecurityMetadataModule(reactContext),
      new SecureMediaCacheModule(reactContext),
      new AppUpdateInstallerModule(reactContext)
    });
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    return CollectionsKt.emptyList();
  }
}
