// Stand-in for React Native's host. It builds one ReactApplicationContext and every package's
// modules, follows the activity's lifecycle, and plays JavaScript's part: call() finds a module by
// name and its @ReactMethod by name, turns JSON into the parameter types and adds the Promise.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  public final String jsBundleFilePath;
  private ReactApplicationContext reactContext;
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();

  public ReactHost(Context context, List<ReactPackage> packages, String jsBundleFilePath) {
    this.context = context;
    this.packages = packages;
    this.jsBundleFilePath = jsBundleFilePath;
  }

  /**
   * On the first call this builds the context and every package's modules synchronously and
   * returns the context. React Native's start runs asynchronously and returns a task.
   */
  public synchronized ReactApplicationContext start() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(context);
      for (ReactPackage reactPackage : packages)
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) modules.put(module.getName(), module);
    }
    return reactContext;
  }

  public ReactApplicationContext getCurrentReactContext() { return reactContext; }

  public void onHostResume(Activity activity) { start().onHostResume(activity); }

  public void onHostPause(Activity activity) { if (reactContext != null) reactContext.onHostPause(); }

  public void onHostDestroy(Activity activity) { if (reactContext != null) reactContext.onHostDestroy(); }

  public Map<String, Object> getConstants(String moduleName) {
    return ((ReactContextBaseJavaModule) module(moduleName)).getConstants();
  }

  /** Calls Module.method with a JSON array of arguments; the promise, if the method takes one. */
  public PromiseImpl call(String moduleName, String methodName, String jsonArguments) throws Exception {
    NativeModule module = module(moduleName);
    JSONArray json = new JSONArray(jsonArguments);
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      PromiseImpl promise = null;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) { values[i] = promise = new PromiseImpl(); continue; }
        Object value = Arguments.fromJson(json.opt(i));
        if (types[i] == int.class || types[i] == Integer.class) value = ((Number) value).intValue();
        else if (types[i] == double.class || types[i] == Double.class) value = ((Number) value).doubleValue();
        values[i] = value;
      }
      method.invoke(module, values);
      return promise;
    }
    throw new NoSuchMethodException(moduleName + "." + methodName);
  }

  private NativeModule module(String name) {
    start();
    NativeModule module = modules.get(name);
    if (module == null) throw new IllegalArgumentException("No native module " + name);
    return module;
  }
}
