// Stand-in for React Native's bridge type.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushString(String value);
  void pushDouble(double value);
  void pushMap(ReadableMap value);
  void pushArray(ReadableArray value);
  void pushInt(int value);
}
