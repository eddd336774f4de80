// Stand-in for React Native's UIManagerHelper: the dispatcher of the context's views.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;

public final class UIManagerHelper {
  private UIManagerHelper() {}

  public static EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    return reactTag > 0 ? context.eventDispatcher : null;
  }
}
