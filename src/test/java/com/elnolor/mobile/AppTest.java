/*
 * Base class for Robolectric tests: before each test it calls Phone.setUp, builds the React
 * activity and keeps the application's React host. call invokes a module method through the host,
 * passes the promise to Phone.settle and Phone.runServices, and returns the promise's text. pass
 * moves the main looper clock forward and then runs services.
 */
package com.elnolor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.PromiseImpl;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches the React screen as the start does; calls go through the host as JavaScript's do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected Application app;
  protected ActivityController<ReactMainActivity> react;
  protected ReactHost host;

  @Before
  public void launch() throws Exception {
    Phone.setUp();
    app = RuntimeEnvironment.getApplication();
    react = Robolectric.buildActivity(ReactMainActivity.class, new android.content.Intent()).setup();
    host = ((MainApplication) app).getReactHost();
  }

  protected String call(String module, String method, String arguments) throws Exception {
    // Arguments are written without brackets and wrapped here, so an empty string gives an empty
    // array.
    PromiseImpl promise = host.call(module, method, "[" + arguments + "]");
    Phone.settle(app, promise);
    Phone.runServices(app);
    return promise == null ? null : promise.toString();
  }

  protected void pass(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    Phone.runServices(app);
  }
}
