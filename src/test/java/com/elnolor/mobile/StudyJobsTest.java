/*
 * Drives the app's study modules through JavaScript-style calls and checks the "resolved …" text
 * each call returns, alongside the alarms, notifications, events and views that the Robolectric
 * shadows record. The reminder test follows an alarm from scheduling, through loss and the boot
 * broadcast, to the notification tap. The kanji and Thai tests check the JSON the modules return
 * and how they answer empty or damaged input. The foldable and safe-area tests read the last
 * entries of the React context's event list after a posture, pause, layout or system-bar change.
 */
package com.elnolor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.th3rdwave.safeareacontext.SafeAreaView;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Test;

public class StudyJobsTest extends AppTest {
  @Test
  public void learningReminderNotificationOpensTheInboxAndBootRestoresIt() throws Exception {
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // The argument text is the JSON argument list: enabled, hour 21, minute 30.
    call("LearningReminder", "setEnabled", "true, 21, 30");
    // get(0) relies on the reminder being the only scheduled alarm; it must repeat once a day.
    assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
    // The alarm is cancelled first, so the alarm fired below can only come from the boot receiver
    // scheduling it again.
    alarms.cancel(shadowOf(alarms).getScheduledAlarms().get(0).operation);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    pass(0);
    shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
    pass(0);
    // Firing that alarm must post notification id 1 on the learning channel, whose tap opens the
    // academy inbox deep link.
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals("elnolor-learning", posted.getChannelId());
    posted.contentIntent.send();
    pass(0);
    assertEquals("elnolor://academy?inbox=1", shadowOf(app).getNextStartedActivity().getDataString());

    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // With the app's notifications blocked, enabling resolves false and no alarm is left behind.
    assertEquals("resolved false", call("LearningReminder", "setEnabled", "true, 9, 0"));
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    // A boot after that refusal must not arm the reminder again.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    pass(0);
    assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
  }

  @Test
  public void kanjiStrokesComeFromTheCatalogAndADamagedOneIsRefused() throws Exception {
    // The catalog reports six characters.
    assertEquals("resolved 6", call("KanjiStrokeCatalog", "getCoverage", ""));
    String ten = call("KanjiStrokeCatalog", "getStrokes", "\"十\"");
    // Each stroke is an object whose commands start with a move ("m") to a point, followed by a
    // line ("l").
    assertTrue(ten, ten.startsWith("resolved [{\"commands\":[{\"t\":\"m\",\"p\":[0.11009174311926606,0.47706422018348627]},{\"t\":\"l\""));
    assertEquals(2, new org.json.JSONArray(ten.substring("resolved ".length())).length());
    // A character missing from the catalog resolves to an empty array rather than rejecting.
    assertEquals("resolved []", call("KanjiStrokeCatalog", "getStrokes", "\"猫\""));
    byte[] catalog = app.getAssets().open("japanese-strokes-v1.bin").readAllBytes();
    // The private reader is built by reflection straight from bytes, so a copy one byte short can
    // be fed in without touching the asset.
    java.lang.reflect.Constructor<?> reader = Class.forName("com.elnolor.mobile.KanjiStrokeCatalogModule$StrokeCatalog").getDeclaredConstructor(byte[].class);
    reader.setAccessible(true);
    try {
      reader.newInstance((Object) java.util.Arrays.copyOf(catalog, catalog.length - 1));
      throw new AssertionError("a truncated catalog was read");
    } catch (InvocationTargetException expected) {
      assertEquals("Kanji stroke catalog size mismatch", expected.getCause().getMessage());
    }
  }

  @Test
  public void thaiTextIsSegmentedAndItsGlyphsReallyDraw() throws Exception {
    assertEquals("resolved [\"ฉัน\",\"ชอบ\",\"กิน\",\"ข้าว\"]", call("ThaiTextShaping", "segmentWords", "\"ฉันชอบกินข้าว\""));
    String components = call("ThaiTextShaping", "getComponentLayout", "\"น้ำ\"");
    // "น้ำ" yields three component entries.
    assertEquals(3, new org.json.JSONArray(components.substring("resolved ".length())).length());
    org.json.JSONArray marked = new org.json.JSONArray(call("ThaiTextShaping", "getComponentLayout", "\"ที่\"").substring("resolved ".length()));
    // Entries 1 and 2 of "ที่" must end (x + w) no further right than entry 0 ends.
    for (int i = 1; i < 3; i++) {
      assertTrue(marked.getJSONObject(i).getDouble("x") + marked.getJSONObject(i).getDouble("w") <= marked.getJSONObject(0).getDouble("x") + marked.getJSONObject(0).getDouble("w"));
    }
    org.json.JSONObject writing = new org.json.JSONObject(call("ThaiTextShaping", "getWritingLayout", "\"ก\"").substring("resolved ".length()));
    // A contour of more than 20 points shows the glyph outline was really traced.
    assertTrue(writing.getJSONArray("contours").getJSONArray(0).length() > 20);
    // Whitespace-only text gives no components, and empty text gives a null writing layout.
    assertEquals("resolved []", call("ThaiTextShaping", "getComponentLayout", "\"  \""));
    assertEquals("resolved null", call("ThaiTextShaping", "getWritingLayout", "\"\""));
  }

  @Test
  public void foldableWindowIsObservedWhileResumed() throws Exception {
    List<String> events = host.getCurrentReactContext().events;
    // Half opened at 1768 × 2208, the window reports a separating fold, emitted as true.
    PhoneWindow.fold("half", 1768, 2208);
    pass(0);
    assertEquals("elnolorFoldableWindowChanged true", events.get(events.size() - 1));
    assertEquals("resolved true", call("FoldableLayout", "getIsFoldableWindow", ""));
    // While paused, the closed posture is not observed: no event arrives and the getter still
    // answers true.
    react.pause();
    PhoneWindow.fold("closed", 1768, 2208);
    pass(0);
    assertEquals("resolved true", call("FoldableLayout", "getIsFoldableWindow", ""));
    // On resume the current closed layout is read and false is emitted.
    react.resume();
    pass(0);
    assertEquals("elnolorFoldableWindowChanged false", events.get(events.size() - 1));
  }

  @Test
  public void safeAreaChangesReachTheViewsEventDispatcher() {
    List<String> events = host.getCurrentReactContext().events;
    SafeAreaView view = new SafeAreaView(host.getCurrentReactContext());
    view.setId(7);
    // The repeated identical layout sends no second event; moving the top to 48 gives frame y 48
    // and height 2200 − 48 = 2152, with zero insets before the view is attached.
    view.layout(0, 0, 1080, 2200);
    view.layout(0, 0, 1080, 2200);
    view.layout(0, 48, 1080, 2200);
    assertEquals(List.of(
        "topInsetsChange {\"insets\":{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0},\"frame\":{\"x\":0,\"y\":0,\"width\":1080,\"height\":2200}}",
        "topInsetsChange {\"insets\":{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0},\"frame\":{\"x\":0,\"y\":48,\"width\":1080,\"height\":2152}}"),
        events.subList(events.size() - 2, events.size()));
    ((android.view.ViewGroup) react.get().findViewById(android.R.id.content)).addView(view);
    // Once the view is in the activity's content, a 63 px status bar and a 42 px bottom navigation
    // bar become its insets.
    PhoneWindow.systemBars(react.get(), 63, 0, 42, 0);
    pass(0);
    assertTrue(events.get(events.size() - 1).contains("\"insets\":{\"top\":63,\"right\":0,\"bottom\":42,\"left\":0}"));
  }
}
