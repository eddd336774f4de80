// Stand-in for React Native's bridge type: a map kept in Java alone.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * This is a LinkedHashMap itself and keeps insertion order, whereas React Native's JavaOnlyMap
 * wraps a backing map.
 */
public final class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
  @Override public boolean hasKey(String name) { return containsKey(name); }
  @Override public boolean isNull(String name) { return get(name) == null; }
  @Override public String getString(String name) { return (String) get(name); }
  @Override public void putString(String key, String value) { put(key, value); }
  @Override public void putInt(String key, int value) { put(key, value); }
  @Override public void putDouble(String key, double value) { put(key, value); }
  @Override public void putBoolean(String key, boolean value) { put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { put(key, value); }
}
