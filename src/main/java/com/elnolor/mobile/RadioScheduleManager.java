package com.elnolor.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps up to six reminder slots as a JSON array under "rows" in the
 * "radio-schedule" prefs.
 */
public final class RadioScheduleManager {
  public static final RadioScheduleManager instance = new RadioScheduleManager();
  private RadioScheduleManager() {}

  public final void rescheduleAlarms(Context context) throws JSONException {
    Intrinsics.checkNotNullParameter(context, "context");
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    SharedPreferences preferences = context.getSharedPreferences("radio-schedule", Context.MODE_PRIVATE);
    JSONArray rows = new JSONArray(preferences.getString("rows", "[]"));
    // Every slot is cancelled first, so removed, missing or disabled rows lose any earlier alarm.
    for (int slot = 0; slot < 6; slot++) {
      // The action and request code identify the PendingIntent. The slot extra does not, so cancel
      // matches the old alarm.
      Intent intent = new Intent(context, RadioScheduleReceiver.class).setAction("radio-reminder").putExtra("slot", slot);
      Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
      // Request codes for schedule slots start at 4200.
      PendingIntent pending = PendingIntent.getBroadcast(
        context, slot + 4200, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      alarmManager.cancel(pending);
      JSONObject row = rows.optJSONObject(slot);
      if (row == null || !row.optBoolean("enabled")) continue;
      Calendar time = Calendar.getInstance();
      // Hour and minute are clamped, so hour 25 becomes 23. A missing key throws JSONException.
      time.set(Calendar.HOUR_OF_DAY, RangesKt.coerceIn(row.getInt("hour"), 0, 23));
      time.set(Calendar.MINUTE, RangesKt.coerceIn(row.getInt("minute"), 0, 59));
      time.set(Calendar.SECOND, 0); time.set(Calendar.MILLISECOND, 0);
      // Remind five minutes ahead; move a day on while that moment has passed.
      time.add(Calendar.MINUTE, -5);
      // For example, an 08:00 row fires at 07:55. If it is already 07:56, it fires at 07:55
      // tomorrow. A 00:02 row reminds at 23:57 the day before, so one day on may still have passed.
      while (time.getTimeInMillis() <= System.currentTimeMillis()) time.add(Calendar.DAY_OF_YEAR, 1);
      // The alarm fires once, even in Doze, but inexactly, and the receiver re-arms it.
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
    }
  }

  public final boolean saveScheduleAndReschedule(Context context, String payload) throws JSONException {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(payload, "payload");
    // More than six rows is rejected before anything is saved. Fewer rows leave the later slots
    // without alarms.
    if (new JSONArray(payload).length() > 6) throw new IllegalArgumentException("Failed requirement.");
    SharedPreferences preferences = context.getSharedPreferences("radio-schedule", Context.MODE_PRIVATE);
    preferences.edit().putString("rows", payload).apply();
    rescheduleAlarms(context);
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }
}
