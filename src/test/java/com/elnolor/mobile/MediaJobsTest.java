/*
 * Drives the audio and radio modules through their JavaScript methods: packaged clips, localized
 * radio texts, reminders and their restore after boot, offline downloads, queued playback timing,
 * archive and card sharing, Korean speech, and handwriting sounds. It reads Robolectric's alarm,
 * notification, audio and activity shadows to check effects, and uses pass to advance simulated
 * time between steps.
 */
package com.elnolor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class MediaJobsTest extends AppTest {
  /**
   * Already a JSON string literal, so it can be passed straight as an argument or placed in
   * brackets as an array element.
   */
  private static final String EPISODE = "\"https://audio-cdn.example/radio/ep-1-001.mp3\"";

  @Test
  public void starterAudioPlaysAPackagedClipAndARawResource() throws Exception {
    assertEquals("resolved true", call("StarterAudio", "playAsset", "\"starter_audio/welcome.mp3\""));
    assertEquals("resolved true", call("StarterAudio", "playRawResource", "\"android.resource://com.elnolor.korean/raw/starter_intro\""));
    assertEquals("resolved true", call("StarterAudio", "stop", ""));
  }

  @Test
  public void radioTextsComeFromTheLocalizationAndFallBack() throws Exception {
    // The localization is a single JSON string. Its radio.audioOrigin entry replaces the download
    // error text, while the assertions below show the plain title entry does not change
    // getLocalizedText.
    call("RadioMedia", "setLocalization", "\"{\\\"radio.audioOrigin\\\":\\\"Bad origin\\\",\\\"title\\\":\\\"ignored\\\"}\"");
    assertTrue(call("RadioMedia", "download", "\"https://other.example/a.mp3\"").contains("IllegalArgumentException: Bad origin"));
    assertEquals("电台", RadioLocalizer.INSTANCE.getLocalizedText(app, "title"));
    assertEquals("unknownKey", RadioLocalizer.INSTANCE.getLocalizedText(app, "unknownKey"));
  }

  @Test
  public void radioReminderFiresOpensItsEpisodeAndIsRestoredAfterBoot() throws Exception {
    call("RadioMedia", "schedule", "\"[{\\\"enabled\\\":true,\\\"hour\\\":8,\\\"minute\\\":0,\\\"title\\\":\\\"Morning\\\",\\\"episodeId\\\":\\\"ep-3\\\"}]\"");
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
    // The alarm is cancelled before its operation is sent by hand, so the single alarm counted
    // afterwards is one armed again by the firing.
    alarms.cancel(alarm.operation);
    alarm.operation.send();
    pass(0);
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4200);
    assertEquals("radio-schedule", posted.getChannelId());
    assertEquals("Morning", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

    // Tapping the notification starts MainActivity, which forwards to the React screen; that
    // forward reaches the running React activity as a new intent.
    posted.contentIntent.send();
    pass(0);
    Intent opened = shadowOf(app).getNextStartedActivity();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
    react.newIntent(shadowOf(main).getNextStartedActivity());
    // The later read resolves null, so the tapped episode is not handed out again.
    assertEquals("resolved \"ep-3\"", call("RadioMedia", "pendingEpisode", "true"));
    assertEquals("resolved null", call("RadioMedia", "pendingEpisode", "false"));

    // With the only alarm removed, the boot broadcast alone must arm one again.
    alarms.cancel(shadowOf(alarms).getScheduledAlarms().get(0).operation);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    pass(0);
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

    // A 00:00 row rebuilt at 23:57 reminds at the next 23:55, not at once.
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    // 1437 is 23:57 in minutes, and this is how far UTC's minute of the day lies from it. At 10:00
    // UTC (600), it gives (1437 − 600 + 1440) % 1440 = 837.
    long minutes = (1437 - System.currentTimeMillis() / 60000 % 1440 + 1440) % 1440;
    // Offsets above twelve hours are folded to negative, so 837 becomes −603 minutes, and the
    // local time is 10:00 − 10:03 = 23:57 of the day before.
    java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (minutes > 720 ? minutes - 1440 : minutes) * 60000, "night"));
    try {
      call("RadioMedia", "schedule", "\"[{\\\"enabled\\\":true,\\\"hour\\\":0,\\\"minute\\\":0}]\"");
    } finally {
      // The default zone is restored in finally so that a failing call cannot leave later tests in
      // the shifted zone.
      java.util.TimeZone.setDefault(zone);
    }
    assertTrue(shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs() > System.currentTimeMillis());
  }

  @Test
  public void offlineEpisodesAreSavedAndFoundOnlyWhenRealAudio() throws Exception {
    String saved = call("RadioMedia", "download", EPISODE);
    assertTrue(saved, saved.startsWith("resolved \"file:") && saved.contains("radio-audio"));
    assertEquals(saved, call("RadioMedia", "cached", EPISODE));
    // A body that is not audio and a missing file fail with different messages, and nothing is
    // cached for the missing one.
    assertTrue(call("RadioMedia", "download", "\"https://audio-cdn.example/radio/not-audio.mp3\"").contains("录音文件无效"));
    assertTrue(call("RadioMedia", "download", "\"https://audio-cdn.example/radio/missing.mp3\"").contains("此录音暂不可用"));
    assertEquals("resolved null", call("RadioMedia", "cached", "\"https://audio-cdn.example/radio/missing.mp3\""));
  }

  @Test
  public void radioPlaybackRunsTheQueueAndCountsOnlyAudibleSeconds() throws Exception {
    // clip is a format whose two %d fill the position and the line number; its escapes survive two
    // JSON decodings, first the argument array and then the queue string.
    String clip = "{\\\"url\\\":\\\"https://media.radio.example/1.mp3\\\",\\\"episodeId\\\":\\\"ep-1\\\",\\\"position\\\":%d,\\\"text\\\":\\\"line %d\\\"}";
    String pause = "{\\\"pauseMs\\\":500,\\\"episodeId\\\":\\\"ep-1\\\",\\\"position\\\":1}";
    // Three entries: a clip at position 0, a 500 ms silent pause at position 1, and a clip at
    // position 2.
    String queue = "\"{\\\"scope\\\":\\\"s\\\",\\\"mode\\\":\\\"radio\\\",\\\"noise\\\":\\\"rain\\\",\\\"clips\\\":[" + String.format(clip, 0, 0) + "," + pause + "," + String.format(clip, 2, 2) + "]}\"";
    assertEquals("resolved true", call("RadioMedia", "startQueue", queue));
    assertTrue(PhoneAudioTrack.samplesWritten > 0);
    pass(1000);
    JSONObject state = state();
    assertTrue(state.getBoolean("audible"));
    assertEquals(1, state.getInt("seconds"));
    call("RadioMedia", "playbackCommand", "\"pause\"");
    // Three paused seconds leave the count at 1, so paused time is not counted.
    pass(3000);
    assertFalse(state().getBoolean("playing"));
    assertEquals(1, state().getInt("seconds"));
    call("RadioMedia", "playbackCommand", "\"play\"");
    // 600 ms after play the queue is on the pause row, and after the pause's 500 ms it reaches
    // position 2.
    pass(600);
    assertEquals(1, state().getInt("position"));
    pass(500);
    assertEquals(2, state().getInt("position"));
    assertTrue(host.getCurrentReactContext().events.get(host.getCurrentReactContext().events.size() - 1).startsWith("RadioPlayback"));
    call("RadioMedia", "playbackCommand", "\"previous\"");
    assertEquals(1, state().getInt("position"));
    // The running queue's focus request is kept so the restart can be shown to abandon that same
    // request.
    android.media.AudioFocusRequest focus = shadowOf(app.getSystemService(android.media.AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest;
    assertEquals("resolved true", call("RadioMedia", "startQueue", queue));
    assertEquals(focus, shadowOf(app.getSystemService(android.media.AudioManager.class)).getLastAbandonedAudioFocusRequest());
    // A 1000 ms deadline stops playback once that time passes, and the service's instance is
    // cleared.
    call("RadioMedia", "playbackDeadline", "1000");
    pass(1000);
    assertFalse(state().getBoolean("active"));
    assertEquals(null, RadioPlaybackService.Companion.getInstance());
  }

  private JSONObject state() throws Exception {
    // playbackState resolves a JSON string that holds the state JSON. Wrapping it as the value of
    // s lets one parse unescape the string and a second parse read the state.
    return new JSONObject(new JSONObject("{\"s\":" + call("RadioMedia", "playbackState", "").substring("resolved ".length()) + "}").getString("s"));
  }

  @Test
  public void exportZipsTranscriptAndDownloadedClips() throws Exception {
    // Export is rejected before the clip is downloaded. After downloading, the share goes through
    // a chooser whose EXTRA_INTENT carries the zip URI.
    assertTrue(call("RadioMedia", "shareArchive", "[" + EPISODE + "], \"hello\"").startsWith("rejected E_RADIO_EXPORT"));
    call("RadioMedia", "download", EPISODE);
    assertEquals("resolved true", call("RadioMedia", "shareArchive", "[" + EPISODE + "], \"hello\""));
    Intent shared = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri zip = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("com.elnolor.korean.radio-files", zip.getAuthority());
    List<String> names = new ArrayList<>();
    try (ZipInputStream input = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
      // Entry names are gathered in archive order, and the transcript must come before the clip.
      for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) names.add(entry.getName());
    }
    assertEquals(List.of("transcript.txt", "001.mp3"), names);
  }

  @Test
  public void shareCardDrawsThePngAndSavesItToPictures() throws Exception {
    String shared = call("RadioMedia", "shareCard", "\"Ep\", \"감사합니다\", \"Thank you\", 1, false");
    Uri card = Uri.parse(new JSONObject("{\"u\":" + shared.substring("resolved ".length()) + "}").getString("u"));
    Bitmap drawn = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(card));
    assertEquals(720, drawn.getWidth());
    assertEquals(Color.rgb(252, 251, 248), drawn.getPixel(5, 5));
    // With 0 and true as the last two arguments, the result is a MediaStore images URI instead of
    // a readable PNG URI.
    assertTrue(call("RadioMedia", "shareCard", "\"Ep\", \"감사합니다\", \"Thank you\", 0, true").startsWith("resolved \"content:\\/\\/media\\/external\\/images"));
  }

  @Test
  public void koreanSpeechPlaysPackagedClipsElseDownloads() throws Exception {
    com.facebook.react.bridge.PromiseImpl packaged = host.call("KoreanSunHi", "speak", "[\" 감사합니다\\n\", 1.0]");
    // Polls progress for up to 100 × 20 ms = 2 s until the 1500 ms duration shows, then passes
    // 1600 ms so playback ends and the promise settles.
    for (int i = 0; i < 100 && !call("KoreanSunHi", "progress", "").contains("\"duration\":1500"); i++) Thread.sleep(20);
    pass(1600);
    // Spaces and a newline around the text still find the packaged clip.
    assertEquals("resolved true", packaged.toString());
    com.facebook.react.bridge.PromiseImpl downloaded = host.call("KoreanSunHi", "speak", "[\"좋아요\", 2.0]");
    for (int i = 0; i < 100 && !call("KoreanSunHi", "progress", "").contains("\"duration\":1500"); i++) Thread.sleep(20);
    // Stopping during the second clip resolves stop true and leaves the interrupted speak resolved
    // false.
    assertEquals("resolved true", call("KoreanSunHi", "stop", ""));
    assertEquals("resolved false", downloaded.toString());
    assertTrue(call("KoreanSunHi", "speak", "\"없는 문장\", 1.0").startsWith("rejected E_SUNHI_MISSING"));
    assertTrue(call("KoreanSunHi", "speak", "\" \\t \", 1.0").startsWith("rejected E_SUNHI_TEXT"));
  }

  @Test
  public void handwritingSoundPlayedBeforeLoadingIsPlayedOnceLoaded() throws Exception {
    PhoneSoundPool.played.clear();
    host.call("HandwritingFeedbackSound", "play", "[\"handwriting_wrong\"]");
    // The request is not played at once; it plays after the main looper runs and loading
    // completes, and a later play is heard without a looper step.
    assertEquals(List.of(), PhoneSoundPool.played);
    pass(0);
    assertEquals(List.of(2), PhoneSoundPool.played);
    call("HandwritingFeedbackSound", "play", "\"handwriting_correct\"");
    assertEquals(List.of(2, 1), PhoneSoundPool.played);
  }
}
