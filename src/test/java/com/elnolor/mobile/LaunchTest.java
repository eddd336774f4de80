/*
 * Checks the launch path end to end: MainActivity forwards a deep link and extras to
 * ReactMainActivity and finishes. The React host then holds exactly the listed native modules,
 * with the new activity as the current one. A later intent replaces the React activity's own
 * intent.
 */
package com.elnolor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launcherHandsDeepLinkAndExtrasToTheReactScreenWhoseHostHoldsAllModules() {
    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("elnolor://academy?inbox=1")).putExtra("radioEpisode", "ep-7");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(ReactMainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("elnolor://academy?inbox=1", next.getDataString());
    assertEquals("ep-7", next.getStringExtra("radioEpisode"));
    assertTrue(main.isFinishing());

    ActivityController<ReactMainActivity> controller = Robolectric.buildActivity(ReactMainActivity.class, next).setup();
    ReactHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactHost();
    // Both sides are TreeSets, so order does not matter, but a missing or extra module fails the
    // assertion.
    assertEquals(new TreeSet<>(Arrays.asList("StarterAudio", "RadioMedia", "KoreanSunHi", "KoreanDictionary",
        "HandwritingFeedbackSound", "MobileIntegrity", "ClientSecurityMetadata", "SecureMediaCache", "AppUpdateInstaller",
        "LearningReminder", "KanjiStrokeCatalog", "ThaiTextShaping", "WeChatAuth", "WeChatPay", "AppleAuth", "OneClickAuth",
        "FoldableLayout")), new TreeSet<>(host.modules.keySet()));
    assertEquals(controller.get(), host.getCurrentReactContext().getCurrentActivity());

    Intent newer = new Intent(Intent.ACTION_VIEW, Uri.parse("elnolor://radio"));
    // newIntent delivers to the running activity instead of starting another, and the assertion
    // shows that activity's intent now holds the newer link.
    controller.newIntent(newer);
    assertEquals("elnolor://radio", controller.get().getIntent().getDataString());
  }
}
