/*
 * Hosts the "WhatKorean" React Native component once the protected bundle has been activated. When
 * activation fails or throws, it forwards the launch extras and data to BootstrapActivity and
 * finishes. The redirectingToBootstrap flag is set in onCreate before super.onCreate. The delegate
 * reads that flag so React never starts, and ignores lifecycle, key, back and intent events during
 * that hand-off.
 */
package com.elnolor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import app.attestation.ProtectedBundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.elnolor.mobile.hardening.BootstrapActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ReactMainActivity extends ReactActivity {
  /**
   * Assigned once in onCreate, before super.onCreate, because the delegate's own onCreate reads it
   * during that call.
   */
  private boolean redirectingToBootstrap;

  // The delegate ignores lifecycle callbacks while this activity hands off to the bootstrap screen.
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // Each override checks the flag on every call, so the delegate stays inert for this instance's
    // whole life once a redirect has started.
    return new DefaultReactActivityDelegate(this, this.getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled()) {
      @Override
      public void onResume() { if (!redirectingToBootstrap) super.onResume(); }
      @Override
      public void onUserLeaveHint() { if (!redirectingToBootstrap) super.onUserLeaveHint(); }
      @Override
      public void onWindowFocusChanged(boolean hasFocus) { if (!redirectingToBootstrap) super.onWindowFocusChanged(hasFocus); }
      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!redirectingToBootstrap) super.onActivityResult(requestCode, resultCode, data);
      }
      @Override
      public boolean onBackPressed() { return !redirectingToBootstrap && super.onBackPressed(); }
      @Override
      public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        if (!redirectingToBootstrap) super.onConfigurationChanged(newConfig);
      }
      @Override
      public void onCreate(Bundle savedInstanceState) { if (!redirectingToBootstrap) super.onCreate(savedInstanceState); }
      @Override
      public void onDestroy() { if (!redirectingToBootstrap) super.onDestroy(); }
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // While redirecting, key events are reported as not handled instead of reaching React.
        return !redirectingToBootstrap && super.onKeyDown(keyCode, event);
      }
      @Override
      public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return !redirectingToBootstrap && super.onKeyLongPress(keyCode, event);
      }
      @Override
      public boolean onKeyUp(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return !redirectingToBootstrap && super.onKeyUp(keyCode, event);
      }
      @Override
      public boolean onNewIntent(Intent intent) { return !redirectingToBootstrap && super.onNewIntent(intent); }
      @Override
      public void onPause() { if (!redirectingToBootstrap) super.onPause(); }
    };
  }

  /**
   * Must match the component name the JavaScript side registers. The delegate built above reads
   * it.
   */
  protected String getMainComponentName() {
    return "WhatKorean";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ProtectedBundle gate = ProtectedBundle.INSTANCE;
    boolean redirect = false;
    // Activation is attempted only when the gate is available. Otherwise React starts directly
    // with no redirect.
    if (gate.isAvailable()) {
      boolean activated;
      try {
        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        activated = gate.tryActivate(applicationContext);
      } catch (Throwable t) {
        activated = false;
      }
      if (!activated) redirect = true;
    }
    this.redirectingToBootstrap = redirect;
    if (redirect) {
      Intent intent = new Intent(this, BootstrapActivity.class);
      // Extras and data are carried over so a deep link opened during the hand-off is not lost.
      Bundle extras = getIntent().getExtras();
      if (extras != null) intent.putExtras(extras);
      intent.setData(getIntent().getData());
      startActivity(intent);
      finish();
    }
    // super.onCreate must still run even when finishing, as Activity requires. On redirect the
    // saved state is dropped so nothing is restored into a screen that is closing.
    super.onCreate(redirectingToBootstrap ? null : savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    super.onNewIntent(intent);
    // Later getIntent calls in this instance return the newest intent instead of the launching
    // one.
    setIntent(intent);
  }
}
