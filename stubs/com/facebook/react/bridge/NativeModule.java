// Stand-in for React Native's bridge type.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
  void invalidate();
}
