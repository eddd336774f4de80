// Stand-in for React Native's bridge type: the context the modules share, its lifecycle, the
// current activity and the events sent to JavaScript (recorded in events).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  public final List<String> events = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile Activity currentActivity;
  public final EventDispatcher eventDispatcher = event ->
      events.add(event.getEventName() + " " + Arguments.toJson(event.getEventData()));

  public ReactContext(Context base) { super(base); }

  public Activity getCurrentActivity() { return currentActivity; }

  public LifecycleState getLifecycleState() { return lifecycleState; }

  /**
   * This is always true here, whereas React Native's context reports whether a live React instance
   * is attached.
   */
  public boolean hasActiveReactInstance() { return true; }

  public void runOnUiQueueThread(Runnable runnable) { ui.post(runnable); }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
    // A listener added while the host is resumed hears of it at once, as on the phone.
    if (lifecycleState == LifecycleState.RESUMED) runOnUiQueueThread(() -> { if (lifecycleState == LifecycleState.RESUMED) listener.onHostResume(); });
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) { listeners.remove(listener); }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> type) {
    // Only the device event emitter is offered, and any other JavaScript module throws. Emitted
    // events go into events rather than to JavaScript.
    if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) throw new IllegalArgumentException("No JavaScript module " + type.getName());
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals("emit")) events.add(args[0] + " " + Arguments.toJson(args[1]));
      return null;
    });
  }

  public void emitDeviceEvent(String eventName, Object data) { getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data); }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    lifecycleState = LifecycleState.RESUMED;
    for (LifecycleEventListener listener : listeners) listener.onHostResume();
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : listeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
    currentActivity = null;
  }
}
