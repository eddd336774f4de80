// Stand-in for React Native's bridge type.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);
  boolean isNull(String name);
  String getString(String name);
}
