/*
 * Passes an incoming redirect URI to AppleAuthState, then opens BootstrapActivity when the
 * protected bundle is available but not active, or ReactMainActivity otherwise, and closes itself.
 */
package com.elnolor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.attestation.ProtectedBundle;

import com.elnolor.mobile.hardening.BootstrapActivity;

public final class AppleAuthRedirectActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A launch with no intent passes null instead of failing.
    AppleAuthState.INSTANCE.handleRedirect(getIntent() != null ? getIntent().getData() : null);
    ProtectedBundle gate = ProtectedBundle.INSTANCE;
    Class next = gate.isAvailable() && !gate.isActive() ? BootstrapActivity.class : ReactMainActivity.class;
    Intent intent = new Intent(this, next);
    // CLEAR_TOP with SINGLE_TOP reuses a running target instead of stacking a second copy.
    intent.addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    startActivity(intent);
    finish();
  }
}
