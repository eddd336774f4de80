// Stand-in for React Native's bridge type: the base of a native module.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) { this.reactApplicationContext = reactContext; }

  public final ReactApplicationContext getReactApplicationContext() { return reactApplicationContext; }

  public Map<String, Object> getConstants() { return new HashMap<>(); }

  @Override public void invalidate() {}
}
