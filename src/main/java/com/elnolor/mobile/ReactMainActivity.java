package com.elnolor.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import attestation.BootstrapGate;

import com.facebook.react.n_2;
import com.facebook.react.r_2;
import com.elnolor.mobile.hardening.BootstrapActivity;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * React host activity that sends the user back to the bootstrap screen when gate activation fails.
 */
public final class ReactMainActivity extends n_2 {
  private boolean redirectingToBootstrap;

  // The delegate ignores lifecycle callbacks while this activity hands off to the bootstrap screen.
  @Override
  protected r_2 m() {
    return new com.facebook.react.defaults.b_2(this, this.getMainComponentName(), com.facebook.react.defaults.a_2.a()) {
      @Override
      public void A() { if (!redirectingToBootstrap) super.A(); }
      @Override
      public void B() { if (!redirectingToBootstrap) super.B(); }
      @Override
      public void C(boolean hasFocus) { if (!redirectingToBootstrap) super.C(hasFocus); }
      @Override
      public void p(int requestCode, int resultCode, Intent data) {
        if (!redirectingToBootstrap) super.p(requestCode, resultCode, data);
      }
      @Override
      public boolean q() { return !redirectingToBootstrap && super.q(); }
      @Override
      public void r(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        if (!redirectingToBootstrap) super.r(newConfig);
      }
      @Override
      public void s(Bundle savedInstanceState) { if (!redirectingToBootstrap) super.s(savedInstanceState); }
      @Override
      public void t() { if (!redirectingToBootstrap) super.t(); }
      @Override
      public boolean u(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return !redirectingToBootstrap && super.u(keyCode, event);
      }
      @Override
      public boolean v(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return !redirectingToBootstrap && super.v(keyCode, event);
      }
      @Override
      public boolean w(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        return !redirectingToBootstrap && super.w(keyCode, event);
      }
      @Override
      public boolean x(Intent intent) { return !redirectingToBootstrap && super.x(intent); }
      @Override
      public void y() { if (!redirectingToBootstrap) super.y(); }
    };
  }

  protected String getMainComponentName() {
    // Must match the component name registered on the JavaScript side.
    return "WhatKorean";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    BootstrapGate gate = BootstrapGate.INSTANCE;
    boolean redirect = false;
    // With the gate available, activation runs on every create, and any exception counts as not
    // activated.
    if (gate.isAvailable()) {
      Object activated;
      try {
        c5.k_2.a_2 companion = c5.k_2.b;
        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        activated = c5.k_2.b(gate.tryActivate(applicationContext));
      } catch (Throwable t) {
        c5.k_2.a_2 companion2 = c5.k_2.b;
        activated = c5.k_2.b(ResultKt.createFailure(t));
      }
      // A failed or negative activation sends the user back to the bootstrap screen.
      if (!((Boolean)(c5.k_2.f(activated) ? Boolean.FALSE : activated))) redirect = true;
    }
    // Set before super.onCreate so every delegate callback from then on sees the redirect.
    this.redirectingToBootstrap = redirect;
    if (redirect) {
      Intent intent = new Intent(this, BootstrapActivity.class);
      Bundle extras = getIntent().getExtras();
      if (extras != null) intent.putExtras(extras);
      // Extras and the deep-link URI are carried over so bootstrap can resume the original launch.
      intent.setData(getIntent().getData());
      startActivity(intent);
      finish();
    }
    // super.onCreate is still required. Saved state is dropped when redirecting so nothing is
    // restored into a closing screen.
    super.onCreate(redirectingToBootstrap ? null : savedInstanceState);
  }

  @Override
  public void onNewIntent(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    super.onNewIntent(intent);
    // Keeps getIntent returning the newest deep link rather than the one that created the
    // activity.
    setIntent(intent);
  }
}
