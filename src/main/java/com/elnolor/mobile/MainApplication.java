package com.elnolor.mobile;

import android.app.Application;
import android.content.Context;

import attestation.BootstrapGate;

import com.facebook.react.t_2;
import com.facebook.react.v_2;
import com.facebook.react.x_2;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainApplication extends Application implements t_2 {
  /**
   * The React host is built once, on the first b() call, not when the application is created.
   */
  private final Lazy reactHostLazy = LazyKt.lazy(() -> createReactHost(this));

  private static final v_2 createReactHost(MainApplication application) {
    com.facebook.react.defaults.d_2 defaults = com.facebook.react.defaults.d_2.a;
    Context context = application.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
    BootstrapGate gate = BootstrapGate.INSTANCE;
    // When the gate is unavailable, the bundle URL passed on is null.
    String bundleUrl = gate.isAvailable() ? gate.getBundleUrl() : null;
    // The app's own packages are appended after the list that g_2 returns.
    ArrayList packages = new com.facebook.react.g_2(application).a();
    packages.add(new StarterReactPackage());
    packages.add(new CoreModulesPackage());
    packages.add(new LearningReminderPackage());
    packages.add(new KanjiStrokeReactPackage());
    packages.add(new ThaiTextReactPackage());
    packages.add(new WeChatReactPackage());
    packages.add(new OneClickAuthReactPackage());
    packages.add(new FoldableLayoutReactPackage());
    Intrinsics.checkNotNullExpressionValue(packages, "apply(...)");
    return com.facebook.react.defaults.d_2.c(context, packages, null, null, bundleUrl, null, false, null, null, null, 940, null);
  }

  @Override
  public v_2 b() {
    return (v_2)this.reactHostLazy.getValue();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs after super.onCreate, once per process.
    x_2.a(this);
  }
}
