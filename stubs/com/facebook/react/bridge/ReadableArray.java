// Stand-in for React Native's bridge type.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();
  String getString(int index);
}
