// Stand-in for React Native's default activity delegate.
package com.facebook.react.defaults;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public final boolean fabricEnabled;

  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    // This is only stored, whereas React Native's delegate uses it to choose the renderer.
    this.fabricEnabled = fabricEnabled;
  }
}
