// Stand-in for React Native's bridge type: builds maps and arrays, and turns them to and from JSON
// for the JavaScript side.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }

  /** JSON text of a value the native side hands to JavaScript. */
  public static String toJson(Object value) {
    Object wrapped = wrap(value);
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }

  private static Object wrap(Object value) {
    if (value instanceof Map) {
      JSONObject object = new JSONObject();
      try {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
      } catch (JSONException e) { throw new IllegalArgumentException(e); }
      return object;
    }
    if (value instanceof List) {
      JSONArray array = new JSONArray();
      for (Object item : (List<?>) value) array.put(wrap(item));
      return array;
    }
    return value == null ? JSONObject.NULL : value;
  }

  /** A JSON value from JavaScript as the bridge passes it: maps, arrays, strings, numbers, booleans. */
  public static Object fromJson(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      JavaOnlyMap map = new JavaOnlyMap();
      Iterator<String> keys = ((JSONObject) json).keys();
      while (keys.hasNext()) { String key = keys.next(); map.put(key, fromJson(((JSONObject) json).get(key))); }
      return map;
    }
    if (json instanceof JSONArray) {
      JavaOnlyArray array = new JavaOnlyArray();
      for (int i = 0; i < ((JSONArray) json).length(); i++) array.add(fromJson(((JSONArray) json).get(i)));
      return array;
    }
    return json == JSONObject.NULL ? null : json;
  }
}
