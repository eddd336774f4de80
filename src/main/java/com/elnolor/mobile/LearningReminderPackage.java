package com.elnolor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import d5.p_2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Exposes LearningReminderModule to React Native, built with the context passed here, and
 * registers no view managers.
 */
public final class LearningReminderPackage implements ReactPackage {
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    return p_2.e(new LearningReminderModule(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    Intrinsics.checkNotNullParameter(reactContext, "reactContext");
    return p_2.l();
  }
}
