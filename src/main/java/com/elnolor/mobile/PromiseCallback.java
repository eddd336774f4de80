/*
 * Adapts a Kotlin one-argument function so it passes a Play Integrity standard token and the
 * stored promise on to MobileIntegrityModule.handleStandardTokenResponse.
 */
package com.elnolor.mobile;

import com.facebook.react.bridge.Promise;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import kotlin.jvm.functions.Function1;

public final class PromiseCallback implements Function1 {
  public final Promise promise;

  public PromiseCallback(Promise promise) { this.promise = promise; }

  @Override
  public final Object invoke(Object response) {
    // An argument that is not a StandardIntegrityToken fails this cast with a ClassCastException.
    return MobileIntegrityModule.handleStandardTokenResponse(this.promise, (StandardIntegrityManager.StandardIntegrityToken) response);
  }
}
