/*
 * Schedules a daily reminder broadcast to LearningReminderReceiver through AlarmManager, and keeps
 * its enabled flag and time in private shared preferences. scheduleReminder creates the
 * notification channel, saves the time and sets an inexact repeating wake-up alarm from the next
 * occurrence of that time. cancelReminder saves the disabled state with the default 20:00 and
 * cancels the same PendingIntent. restoreReminder schedules again from the stored values when
 * enabled, and getStatus reads them with out-of-range values clamped.
 */
package com.elnolor.mobile

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

object LearningReminder {
  private const val PREFS = "learning-reminder"
  private const val KEY_ENABLED = "enabled"
  private const val KEY_HOUR = "hour"
  private const val KEY_MINUTE = "minute"
  /**
   * One day is 86,400,000 ms, used as the repeat interval.
   */
  private const val DAY_MS = 24L * 60L * 60L * 1000L

  data class Status(
    val scheduled: Boolean,
    val hour: Int,
    val minute: Int,
  )

  fun getStatus(context: Context): Status {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * With nothing stored, the status is not scheduled at 20:00, and a stored hour of 25 reads as
     * 23.
     */
    return Status(
      scheduled = prefs.getBoolean(KEY_ENABLED, false),
      hour = prefs.getInt(KEY_HOUR, 20).coerceIn(0, 23),
      minute = prefs.getInt(KEY_MINUTE, 0).coerceIn(0, 59),
    )
  }

  fun scheduleReminder(context: Context, hour: Int, minute: Int) {
    createNotificationChannel(context)
    // Hour and minute are saved as passed; only getStatus and restoreReminder clamp them.
    savePreferences(context, enabled = true, hour, minute)
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Because the PendingIntent matches every time, scheduling again replaces the earlier alarm
    // instead of adding a second one.
    alarmManager.setInexactRepeating(
      AlarmManager.RTC_WAKEUP,
      nextTriggerMillis(hour, minute),
      DAY_MS,
      buildAlarmIntent(context),
    )
  }

  fun cancelReminder(context: Context) {
    savePreferences(context, enabled = false, 20, 0)
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(buildAlarmIntent(context))
  }

  fun restoreReminder(context: Context) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // If the reminder is disabled, this returns without touching AlarmManager.
    if (!prefs.getBoolean(KEY_ENABLED, false)) return
    scheduleReminder(
      context,
      prefs.getInt(KEY_HOUR, 20).coerceIn(0, 23),
      prefs.getInt(KEY_MINUTE, 0).coerceIn(0, 59),
    )
  }

  fun createNotificationChannel(context: Context) {
    // Notification channels exist only from API 26, so older versions return early.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      "elnolor-learning",
      "学习提醒",
      NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
      description = "每日学习计划提醒"
    }
    manager.createNotificationChannel(channel)
  }

  private fun nextTriggerMillis(hour: Int, minute: Int): Long {
    val trigger = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, hour)
      set(Calendar.MINUTE, minute)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }

    // For example, at 21:30 with 20:00 requested, today's time has passed, so the trigger moves to
    // 20:00 tomorrow; an exactly equal time also moves a day.
    if (trigger.timeInMillis <= System.currentTimeMillis()) {
      trigger.add(Calendar.DAY_OF_YEAR, 1)
    }

    return trigger.timeInMillis
  }

  private fun buildAlarmIntent(context: Context): PendingIntent {
    val intent = Intent(context, LearningReminderReceiver::class.java)
      .setAction("com.elnolor.mobile.LEARNING_REMINDER_FIRE")

    // The fixed request code and action make the schedule and cancel calls build matching
    // PendingIntents, and FLAG_IMMUTABLE is required when targeting API 31 or higher.
    return PendingIntent.getBroadcast(
      context,
      260726,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun savePreferences(context: Context, enabled: Boolean, hour: Int, minute: Int) {
    // The preferences are written with apply, which commits in the background without waiting.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(KEY_ENABLED, enabled)
      .putInt(KEY_HOUR, hour)
      .putInt(KEY_MINUTE, minute)
      .apply()
  }
}
