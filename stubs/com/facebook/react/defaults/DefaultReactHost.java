// Stand-in for React Native's default host factory: a host built from the package list.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public final class DefaultReactHost {
  private DefaultReactHost() {}

  public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList,
      String jsMainModulePath, String jsBundleAssetPath, String jsBundleFilePath, Object jsRuntimeFactory, boolean useDevSupport) {
    return new ReactHost(context, packageList, jsBundleFilePath);
  }
}
