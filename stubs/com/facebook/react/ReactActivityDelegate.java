// Stand-in for React Native's activity delegate: joins the activity's lifecycle to the host.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() { return mainComponentName; }

  public ReactHost getReactHost() { return ((ReactApplication) activity.getApplication()).getReactHost(); }

  /**
   * This only starts the host. React Native's delegate also loads the app and sets a root view as
   * the activity's content, which this stub never does.
   */
  public void onCreate(Bundle savedInstanceState) { getReactHost().start(); }
  public void onResume() { getReactHost().onHostResume(activity); }
  public void onPause() { getReactHost().onHostPause(activity); }
  public void onDestroy() { getReactHost().onHostDestroy(activity); }
  public void onUserLeaveHint() {}
  public void onWindowFocusChanged(boolean hasFocus) {}
  public void onActivityResult(int requestCode, int resultCode, Intent data) {}
  public void onConfigurationChanged(Configuration newConfig) {}
  public boolean onBackPressed() { return false; }
  public boolean onNewIntent(Intent intent) { return false; }
  public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
  public boolean onKeyLongPress(int keyCode, KeyEvent event) { return false; }
  public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
}
