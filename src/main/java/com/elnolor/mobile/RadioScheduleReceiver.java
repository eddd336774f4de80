/*
 * On boot, clock or time-zone changes, re-arms every radio slot through RadioScheduleManager and
 * stops. Any other action is treated as a slot alarm. It reads that slot's row from the
 * "radio-schedule" preferences JSON, which RadioScheduleManager also writes. It posts a
 * notification for an enabled row and then re-arms all slots. Request codes and notification ids
 * share the slot + 4200 scheme with the manager.
 */
package com.elnolor.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.NotificationChannel;

public final class RadioScheduleReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Checked JSON exceptions are thrown on unchanged through rethrow, not wrapped.
    try {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") ||
      Intrinsics.areEqual(intent.getAction(), "android.intent.action.TIME_SET") || Intrinsics.areEqual(intent.getAction(), "android.intent.action.TIMEZONE_CHANGED")) {
      // Alarms do not survive a reboot, and clock changes shift wall-clock times, so these events
      // only rebuild the schedule.
      RadioScheduleManager.instance.rescheduleAlarms(context); return;
    }
    SharedPreferences preferences = context.getSharedPreferences("radio-schedule", Context.MODE_PRIVATE);
    JSONArray rows = new JSONArray(preferences.getString("rows", "[]"));
    // A missing slot extra gives -1. optJSONObject then returns null, just as it does for any
    // index past the saved rows, and the method returns.
    int slot = intent.getIntExtra("slot", -1);
    JSONObject row = rows.optJSONObject(slot);
    if (row == null || !row.optBoolean("enabled")) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Android allows creating a channel that already exists, so this runs on every alarm and
    // refreshes the localized channel name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel("radio-schedule", RadioLocalizer.INSTANCE.getLocalizedText(context, "schedule"), NotificationManager.IMPORTANCE_DEFAULT));
    }
    // Using the same request code per slot means a later alarm for that slot replaces this
    // PendingIntent's episode extra.
    PendingIntent pending = PendingIntent.getActivity(
      context, slot + 4200, new Intent(context, MainActivity.class).putExtra("radioEpisode", row.optString("episodeId")),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    try {
      // The id slot + 4200 keeps at most one visible reminder per slot. Slot 2, for example,
      // always posts as 4202.
      manager.notify(
        slot + 4200,
        new NotificationCompat.Builder(context, "radio-schedule").setSmallIcon(context.getApplicationInfo().icon).setContentTitle(row.optString("title", RadioLocalizer.INSTANCE.getLocalizedText(context, "title"))).setContentText(RadioLocalizer.INSTANCE.getLocalizedText(context, "reminderBody")).setAutoCancel(true).setContentIntent(pending).build()
      );
    } catch (SecurityException ignored) {}
    // Each alarm fires only once, so re-arming is required. It still runs when posting was refused
    // by a SecurityException.
    RadioScheduleManager.instance.rescheduleAlarms(context);
    } catch (Throwable th) {
      throw rethrow(th);
    }
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast is erased at runtime, so the original exception object is thrown as it is.
    throw (T) thrown;
  }
}
