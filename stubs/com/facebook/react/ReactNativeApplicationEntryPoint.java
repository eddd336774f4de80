// Stand-in for React Native's entry point: on a phone it loads the native libraries; none are
// needed here.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {}
}
