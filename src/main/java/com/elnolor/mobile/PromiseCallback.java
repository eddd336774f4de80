package com.elnolor.mobile;

import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function1;

public final class PromiseCallback implements Function1 {
  public final Promise promise;

  public PromiseCallback(Promise promise) { this.promise = promise; }

  @Override
  public final Object invoke(Object response) {
    Promise promise = this.promise;
    android.support.v4.media.session.b_2.a(response);
    return MobileIntegrityModule.handleStandardTokenResponse(promise, null);
  }
}
