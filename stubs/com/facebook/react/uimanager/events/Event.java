// Stand-in for React Native's UI event type.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public abstract class Event<T extends Event<T>> {
  private final int surfaceId;
  private final int viewTag;

  protected Event(int surfaceId, int viewTag) { this.surfaceId = surfaceId; this.viewTag = viewTag; }

  public final int getSurfaceId() { return surfaceId; }

  public final int getViewTag() { return viewTag; }

  public abstract String getEventName();

  public WritableMap getEventData() { return null; }
}
