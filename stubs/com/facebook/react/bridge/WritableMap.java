// Stand-in for React Native's bridge type.
package com.facebook.react.bridge;

/**
 * This offers fewer putters than React Native's WritableMap; for example, it has no putNull.
 */
public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
  void putInt(String key, int value);
  void putDouble(String key, double value);
  void putBoolean(String key, boolean value);
  void putArray(String key, ReadableArray value);
  void putMap(String key, ReadableMap value);
}
