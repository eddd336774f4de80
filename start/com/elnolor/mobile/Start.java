package com.elnolor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The program's start under Robolectric, not a test: launches the app as Android does (application,
 * launcher intent with the deep link and extras of -Dlink and -Dextras, the hand-off to
 * ReactMainActivity, resume), then runs the steps file of -Dsteps, printing what comes back.
 * Steps, one a line (# starts a comment; $last stands for the last value resolved):
 *   Module.method(json, json, ...)          a JavaScript call (ending " &": go on without waiting)
 *   constants Module                        a module's constants
 *   activity Class [uri] [key=value ...]    deliver an intent to an activity (class name in com.elnolor...;
 *                                           a whole number is an int extra)
 *   tap id                                  tap the posted notification of this id
 *   broadcast action                        send a broadcast (BOOT_COMPLETED, TIME_SET, ...)
 *   pause | resume                          pause or resume the React activity
 *   wait ms                                 let time pass; due alarms fire
 *   install package                         Android learns of an installed package
 *   allow installs                          the user lets the app install packages
 *   restart                                 the app's process restarts (preferences read again, a new React host)
 *   notifications on|off                    the user allows or blocks the app's notifications
 *   fold half|flat|closed                   the foldable phone is half opened, flat, or shut (outer screen)
 *   safearea x y width height [top right bottom left]
 *                                           React lays out a SafeAreaView (tag 7) at this frame in the
 *                                           React activity's content; the window gets these system bars
 * After each step it starts the services asked for, and prints activities started (a shared file is
 * copied to target/shared/), sounds played, events and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
  private ActivityController<ReactMainActivity> react;
  private ReactHost host;
  private int eventsShown;
  private int soundsShown;
  private String last = "null";
  private com.th3rdwave.safeareacontext.SafeAreaView safeArea;
  private final java.util.Map<PromiseImpl, String> pending = new java.util.LinkedHashMap<>();
  private final Set<String> notificationsShown = new HashSet<>();

  @Test
  public void start() throws Exception {
    Phone.setUp();
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    String link = System.getProperty("link", "");
    if (!link.isEmpty()) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    putExtras(launch, System.getProperty("extras", "").split(","));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    System.out.println("launch: MainActivity -> " + next.getComponent().getShortClassName() + " data=" + next.getData() + " extras=" + next.getExtras());
    react = Robolectric.buildActivity(ReactMainActivity.class, next).setup();
    host = ((MainApplication) app).getReactHost();
    System.out.println("host modules: " + host.modules.keySet());
    String steps = System.getProperty("steps", "");
    if (steps.isEmpty()) return;
    for (String line : Files.readAllLines(Paths.get(steps))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      try {
        step(app, line);
        report(app);
      } catch (Throwable e) {
        System.out.println("  failed: " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
      }
    }
  }

  private void step(Application app, String line) throws Exception {
    boolean background = line.endsWith(" &");
    line = line.replaceFirst(" &$", "").replace("$last", last);
    Matcher call = CALL.matcher(line);
    String[] words = line.split("\\s+");
    if (call.matches()) {
      PromiseImpl promise = host.call(call.group(1), call.group(2), "[" + call.group(3) + "]");
      if (background) shadowOf(Looper.getMainLooper()).idle();
      else Phone.settle(app, promise);
      System.out.println("  " + (promise == null ? "called" : promise));
      if (promise != null && promise.toString().startsWith("resolved ")) last = promise.toString().substring("resolved ".length());
      if (promise != null && !promise.isSettled()) pending.put(promise, line);
    } else if (words[0].equals("constants")) {
      System.out.println("  " + host.getConstants(words[1]));
    } else if (words[0].equals("activity")) {
      Intent intent = new Intent().setClassName(app, words[1].startsWith("com.") ? words[1] : "com.elnolor.mobile." + words[1]);
      int from = 2;
      if (words.length > 2 && words[2].contains("://")) { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(words[2])); from = 3; }
      putExtras(intent, java.util.Arrays.copyOfRange(words, from, words.length));
      deliver(intent);
    } else if (words[0].equals("tap")) {
      for (android.service.notification.StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications())
        if (posted.getId() == Integer.parseInt(words[1])) posted.getNotification().contentIntent.send();
      shadowOf(Looper.getMainLooper()).idle();
      deliver(shadowOf(app).getNextStartedActivity());
    } else if (words[0].equals("broadcast")) {
      String action = words[1].contains(".") ? words[1] : "android.intent.action." + words[1];
      app.sendBroadcast(new Intent(action));
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("  alarms set: " + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    } else if (words[0].equals("pause")) {
      react.pause();
    } else if (words[0].equals("resume")) {
      react.resume();
    } else if (words[0].equals("wait")) {
      long ms = Long.parseLong(words[1]);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
      fireDueAlarms(app);
      shadowOf(Looper.getMainLooper()).idle();
    } else if (words[0].equals("notifications")) {
      shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(words[1].equals("on"));
    } else if (words[0].equals("fold")) {
      PhoneWindow.fold(words[1], 1768, 2208);
      shadowOf(Looper.getMainLooper()).idle();
    } else if (words[0].equals("safearea")) {
      if (safeArea == null) {
        safeArea = new com.th3rdwave.safeareacontext.SafeAreaView(host.getCurrentReactContext());
        safeArea.setId(7);
        ((android.view.ViewGroup) react.get().findViewById(android.R.id.content)).addView(safeArea);
      }
      if (words.length > 8) {
        PhoneWindow.systemBars(react.get(), Integer.parseInt(words[5]), Integer.parseInt(words[6]), Integer.parseInt(words[7]), Integer.parseInt(words[8]));
        shadowOf(Looper.getMainLooper()).idle();
      }
      android.widget.FrameLayout.LayoutParams frame = new android.widget.FrameLayout.LayoutParams(Integer.parseInt(words[3]), Integer.parseInt(words[4]));
      frame.leftMargin = Integer.parseInt(words[1]);
      frame.topMargin = Integer.parseInt(words[2]);
      safeArea.setLayoutParams(frame);
      shadowOf(Looper.getMainLooper()).idle();
    } else if (words[0].equals("restart")) {
      Intent launch = react.get().getIntent();
      react.pause().stop().destroy();
      Phone.restartProcess();
      react = Robolectric.buildActivity(ReactMainActivity.class, launch).setup();
      host = ((MainApplication) app).getReactHost();
      safeArea = null;
      eventsShown = 0;
      System.out.println("  host modules: " + host.modules.keySet());
    } else if (words[0].equals("allow")) {
      shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    } else if (words[0].equals("install")) {
      PackageInfo info = new PackageInfo();
      info.packageName = words[1];
      shadowOf(app.getPackageManager()).installPackage(info);
    } else {
      throw new IllegalArgumentException("unknown step");
    }
  }

  /** Delivers an intent as Android does: a new activity, or onNewIntent of the React activity. */
  private void deliver(Intent intent) throws Exception {
    if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("com.elnolor.")) return;
    if (intent.getComponent().getClassName().equals(ReactMainActivity.class.getName())) {
      react.newIntent(intent);
      System.out.println("  ReactMainActivity.onNewIntent " + intent + " extras=" + intent.getExtras());
      return;
    }
    Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("  " + activity.getClass().getSimpleName() + " finished=" + activity.isFinishing());
    deliver(shadowOf(activity).getNextStartedActivity());
  }

  // The app reads the JVM's clock while the phone's runs ahead in a wait, so each alarm fires once.
  private final Set<String> fired = new HashSet<>();

  private void fireDueAlarms(Application app) throws Exception {
    AlarmManager manager = app.getSystemService(AlarmManager.class);
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
      if (alarm.getTriggerAtMs() <= org.robolectric.shadows.ShadowSystem.currentTimeMillis() && alarm.operation != null && fired.add(alarm.operation + "@" + alarm.getTriggerAtMs())) {
        manager.cancel(alarm.operation);
        // A repeating alarm stays armed at its next interval, as Android keeps it.
        if (alarm.getIntervalMs() > 0) manager.setInexactRepeating(alarm.getType(), alarm.getTriggerAtMs() + alarm.getIntervalMs(), alarm.getIntervalMs(), alarm.operation);
        System.out.println("  alarm fires: " + alarm.operation);
        alarm.operation.send();
      }
    }
  }

  private void report(Application app) throws Exception {
    Phone.runServices(app);
    Intent started;
    while ((started = shadowOf(app).getNextStartedActivity()) != null) {
      System.out.println("  activity started: " + started);
      Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      Uri stream = shared == null ? null : shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
      if (stream != null) {
        java.nio.file.Path copy = Paths.get("target", "shared", stream.getLastPathSegment());
        Files.createDirectories(copy.getParent());
        try (java.io.InputStream input = app.getContentResolver().openInputStream(stream)) { Files.copy(input, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
        System.out.println("  shares " + stream + " (" + shared.getType() + ", " + Files.size(copy) + " bytes, copied to " + copy + ")");
      }
    }
    while (soundsShown < PhoneSoundPool.played.size()) System.out.println("  sound played: sample " + PhoneSoundPool.played.get(soundsShown++));
    pending.entrySet().removeIf(call -> {
      if (call.getKey().isSettled()) System.out.println("  " + call.getValue() + " settled: " + call.getKey());
      return call.getKey().isSettled();
    });
    ReactApplicationContext context = host.getCurrentReactContext();
    List<String> events = context.events;
    while (eventsShown < events.size()) System.out.println("  event " + events.get(eventsShown++));
    for (android.service.notification.StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
      Notification n = posted.getNotification();
      // Shown again when it is posted anew (a new time) or its text changes.
      if (notificationsShown.add(posted.getId() + " " + n.when + " " + n.extras.get(Notification.EXTRA_TEXT)))
        System.out.println("  notification #" + posted.getId() + " [" + n.getChannelId() + "] " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
    }
  }

  private static void putExtras(Intent intent, String[] pairs) {
    for (String pair : pairs) {
      int equals = pair.indexOf('=');
      if (equals < 1) continue;
      String value = pair.substring(equals + 1);
      // A whole number is an int extra, as WeChat's errCode is.
      if (value.matches("-?\\d{1,9}")) intent.putExtra(pair.substring(0, equals), Integer.parseInt(value));
      else intent.putExtra(pair.substring(0, equals), value);
    }
  }
}
