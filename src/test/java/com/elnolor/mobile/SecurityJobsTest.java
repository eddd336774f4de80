/*
 * Exercises the secure media cache and the app update installer through the React host. It covers
 * authenticated fetches, recording files, cache clearing, verified APK download and install,
 * downloads run one at a time with cancel, and removal of old update files when the module starts.
 */
package com.elnolor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class SecurityJobsTest extends AppTest {
  private static final String UPDATE = "\"https://media.example/app/update-17.apk\"";

  @Test
  public void authenticatedMediaIsFetchedOnceAndRefusedWhenUntrusted() throws Exception {
    String media = "\"https://api.example/media/word-1.mp3?audioRevision=3\"";
    String fetched = call("SecureMediaCache", "fetchAuthenticated", media + ", \"token\"");
    assertTrue(fetched, fetched.startsWith("resolved \"file:") && fetched.contains("authenticated-media-v2"));
    // A second fetch with the same URL and token resolves the same file.
    assertEquals(fetched, call("SecureMediaCache", "fetchAuthenticated", media + ", \"token\""));
    // Each refused case changes the request: a different audioRevision, a blank token without a
    // revision, another path on the API host, or a URL on another host.
    for (String refused : new String[] {
        "\"https://api.example/media/word-1.mp3?audioRevision=4\", \"token\"",
        "\"https://api.example/media/word-1.mp3\", \" \"",
        "\"https://api.example/media/moved.mp3\", \"token\"",
        "\"https://audio-cdn.example/radio/ep-1-001.mp3\", \"token\""})
      assertTrue(refused, call("SecureMediaCache", "fetchAuthenticated", refused).startsWith("rejected E_SECURE_MEDIA_FETCH"));
    String draft = call("SecureMediaCache", "createRecordingFile", "");
    // The path arrives as a JSON string, so the quotes are cut off and the escaped slashes
    // restored.
    draft = draft.substring("resolved \"".length(), draft.length() - 1).replace("\\/", "/");
    assertTrue(call("SecureMediaCache", "removeRecordingFile", "\"" + app.getFilesDir() + "/x.m4a\"").startsWith("rejected E_RECORDING_FILE"));
    assertEquals("resolved null", call("SecureMediaCache", "removeRecordingFile", "\"file://" + draft + "\""));
    assertFalse(new File(draft).exists());
    assertEquals("resolved null", call("SecureMediaCache", "clear", ""));
    assertEquals(0, new File(app.getCacheDir(), "authenticated-media-v2").list().length);
  }

  @Test
  public void appUpdateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
    // Rejected in turn: plain http, a foreign package, and the right file when version 18 is
    // requested.
    assertTrue(call("AppUpdateInstaller", "download", "\"http://media.example/app/update-17.apk\", 17").startsWith("rejected E_URL"));
    assertTrue(call("AppUpdateInstaller", "download", "\"https://media.example/app/update-17-foreign.apk\", 17").startsWith("rejected E_APK_INVALID"));
    assertTrue(call("AppUpdateInstaller", "download", UPDATE + ", 18").startsWith("rejected E_APK_INVALID"));
    String path = call("AppUpdateInstaller", "download", UPDATE + ", 17");
    assertTrue(path, path.endsWith("app-update\\/update-17.apk\""));
    java.util.List<String> events = host.getCurrentReactContext().events;
    // The last progress event shows received equal to total, 264893 bytes.
    assertEquals("AppUpdateDownload {\"received\":264893,\"total\":264893}", events.get(events.size() - 1));
    path = path.substring("resolved ".length());
    assertTrue(call("AppUpdateInstaller", "install", "\"" + app.getFilesDir() + "/update-17.apk\"").startsWith("rejected E_MISSING"));
    // Without permission to install packages, install resolves permission and opens the
    // unknown-sources settings. Once that is allowed, it resolves started with an installer intent
    // whose data comes from the app-update provider.
    assertEquals("resolved \"permission\"", call("AppUpdateInstaller", "install", path));
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(app).getNextStartedActivity().getAction());
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("resolved \"started\"", call("AppUpdateInstaller", "install", path));
    Intent installer = shadowOf(app).getNextStartedActivity();
    assertEquals("com.elnolor.korean.app-update", installer.getData().getAuthority());
  }

  @Test
  public void appUpdateRunsOneDownloadAtATimeAndCancels() throws Exception {
    com.facebook.react.bridge.PromiseImpl first = host.call("AppUpdateInstaller", "download", "[" + UPDATE + ", 16]");
    // A second download while the first is pending is refused as busy. Cancel then makes the first
    // one reject, and the loop polls for up to 2 s.
    assertTrue(call("AppUpdateInstaller", "download", UPDATE + ", 16").startsWith("rejected E_BUSY"));
    call("AppUpdateInstaller", "cancel", "");
    for (int i = 0; i < 100 && !first.isSettled(); i++) Thread.sleep(20);
    assertTrue(first.toString().startsWith("rejected E_CANCELLED"));
  }

  @Test
  public void staleUpdatePackagesAreRemovedWhenTheModuleStarts() throws Exception {
    File directory = new File(app.getCacheDir(), "app-update");
    directory.mkdirs();
    for (String name : new String[] {"update-16.apk", "notes.txt", "update-17.apk.part"}) new File(directory, name).createNewFile();
    Phone.restartProcess();
    host = ((MainApplication) app).getReactHost();
    host.start();
    // Waits up to 2 s until one entry remains: the old APK and the unrelated file are removed, and
    // the partial download stays.
    for (int i = 0; i < 100 && directory.list().length > 1; i++) Thread.sleep(20);
    assertEquals(Arrays.asList("update-17.apk.part"), Arrays.asList(directory.list()));
  }
}
