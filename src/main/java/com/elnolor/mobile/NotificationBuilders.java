/*
 * Wraps the platform Notification.Builder constructor, which takes a context and a channel id, in
 * one static factory method.
 */
package com.elnolor.mobile;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {
  public static Notification.Builder createBuilder(Context context, String id) {
    return new Notification.Builder(context, id);
  }
}
