/*
 * Exposes learning-reminder controls to JavaScript, passing calls to LearningReminder and
 * combining its stored status with the system notification setting. Enabling checks notification
 * permission first and cancels any reminder when notifications are off. Errors from
 * LearningReminder are rejected with the code E_LEARNING_REMINDER.
 */
package com.elnolor.mobile

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = LearningReminderModule.NAME)
class LearningReminderModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "LearningReminder"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun getStatus(promise: Promise) {
    try {
      val status = LearningReminder.getStatus(reactContext)
      promise.resolve(Arguments.createMap().apply {
        putBoolean("scheduled", status.scheduled)
        // This is read live from the system, separately from the stored scheduled flag, so both
        // values are returned.
        putBoolean("systemEnabled", NotificationManagerCompat.from(reactContext).areNotificationsEnabled())
        putInt("hour", status.hour)
        putInt("minute", status.minute)
      })
    } catch (error: Exception) {
      promise.reject("E_LEARNING_REMINDER", error.message, error)
    }
  }

  @ReactMethod
  fun setEnabled(enabled: Boolean, hour: Int, minute: Int, promise: Promise) {
    try {
      // Resolves false both when turning the reminder off and when notifications are blocked, and
      // resolves true only when a reminder was scheduled.
      if (!enabled) {
        LearningReminder.cancelReminder(reactContext)
        promise.resolve(false)
        return
      }
      if (!NotificationManagerCompat.from(reactContext).areNotificationsEnabled()) {
        LearningReminder.cancelReminder(reactContext)
        promise.resolve(false); return
      }
      // Out-of-range times are clamped rather than rejected, so hour 25 becomes 23 and minute -5
      // becomes 0.
      LearningReminder.scheduleReminder(
        reactContext,
        hour.coerceIn(0, 23),
        minute.coerceIn(0, 59),
      )
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_LEARNING_REMINDER", error.message, error)
    }
  }

  @ReactMethod
  fun areNotificationsEnabled(promise: Promise) {
    promise.resolve(NotificationManagerCompat.from(reactContext).areNotificationsEnabled())
  }
}
