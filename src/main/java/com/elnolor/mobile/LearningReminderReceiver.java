package com.elnolor.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import kotlin.jvm.internal.Intrinsics;

public final class LearningReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    if (!Intrinsics.areEqual(intent.getAction(), "com.elnolor.mobile.LEARNING_REMINDER_FIRE")) return;

    // Returns before any work when the user has turned off the app's notifications.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
    // Runs before the notification is built on the "elnolor-learning" channel.
    LearningReminder.INSTANCE.createNotificationChannel(context);
    String appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    // A fixed request code 0 with FLAG_UPDATE_CURRENT means every firing reuses one PendingIntent
    // and refreshes its contents. FLAG_IMMUTABLE stops other apps from altering it.
    PendingIntent content = PendingIntent.getActivity(
      context,
      0,
      new Intent(context, MainActivity.class)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("elnolor://academy?inbox=1"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    // The title inserts the app's label as the system reports it.
    Notification notification = new NotificationCompat.Builder(context, "elnolor-learning")
      .setSmallIcon(context.getApplicationInfo().icon)
      .setContentTitle("今天也来 " + appName + " 学一点")
      .setContentText("打开 App 完成今日单词与复习计划。")
      .setAutoCancel(true)
      .setContentIntent(content)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build();
    try {
      // The fixed id 1 replaces any earlier reminder instead of stacking a new one. A
      // SecurityException, for example when notification permission is denied, is dropped
      // silently.
      NotificationManagerCompat.from(context).notify(1, notification);
    } catch (SecurityException ignored) {}
  }
}
