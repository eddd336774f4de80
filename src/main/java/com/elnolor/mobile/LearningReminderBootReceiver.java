/*
 * Restores the learning reminder through LearningReminder when the device finishes booting, and
 * ignores every other broadcast action.
 */
package com.elnolor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class LearningReminderBootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    // The action check keeps other intents aimed at this receiver from re-arming anything.
    if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) return;
    LearningReminder.INSTANCE.restoreReminder(context);
  }
}
