/*
 * Registers LearningReminderModule as the only native module of this React package, and no view
 * managers.
 */
package com.elnolor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class LearningReminderPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    // Each call builds a new module on the given context.
    return CollectionsKt.listOf(new LearningReminderModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    return CollectionsKt.emptyList();
  }
}
