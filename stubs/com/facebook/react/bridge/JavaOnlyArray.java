// Stand-in for React Native's bridge type: an array kept in Java alone.
package com.facebook.react.bridge;

import java.util.ArrayList;

public final class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override public String getString(int index) { return (String) get(index); }
  @Override public void pushString(String value) { add(value); }
  @Override public void pushDouble(double value) { add(value); }
  @Override public void pushMap(ReadableMap value) { add(value); }
  @Override public void pushArray(ReadableArray value) { add(value); }
  @Override public void pushInt(int value) { add(value); }
}
