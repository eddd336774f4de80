// Stand-in for React Native's activity: hands every lifecycle call to its delegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() { return null; }

  protected ReactActivityDelegate createReactActivityDelegate() { return new ReactActivityDelegate(this, getMainComponentName()); }

  public ReactActivityDelegate getReactActivityDelegate() { return delegate; }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike React Native, whose activity creates the delegate in its constructor, this stub
    // creates it here, so getReactActivityDelegate gives null until onCreate runs.
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }
  @Override protected void onResume() { super.onResume(); delegate.onResume(); }
  @Override protected void onPause() { super.onPause(); delegate.onPause(); }
  @Override protected void onDestroy() { super.onDestroy(); delegate.onDestroy(); }
  @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); delegate.onUserLeaveHint(); }
  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); delegate.onWindowFocusChanged(hasFocus); }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); delegate.onActivityResult(requestCode, resultCode, data); }
  @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); delegate.onConfigurationChanged(newConfig); }
  @Override public void onBackPressed() { if (!delegate.onBackPressed()) super.onBackPressed(); }
  @Override protected void onNewIntent(Intent intent) { if (!delegate.onNewIntent(intent)) super.onNewIntent(intent); }
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return delegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event); }
  @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) { return delegate.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event); }
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return delegate.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event); }
}
