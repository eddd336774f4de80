/*
 * Acts as the React Native application. On creation it loads React Native, and on the first
 * getReactHost call it builds a single host. That host combines the autolinked packages with this
 * app's eight packages. It takes a bundle URL from the protected bundle only when that bundle is
 * available.
 */
package com.elnolor.mobile;

import android.app.Application;
import android.content.Context;

import app.attestation.ProtectedBundle;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class MainApplication extends Application implements ReactApplication {
  /**
   * The React host is built once, on the first getReactHost() call, not when the application is created.
   */
  private final Lazy reactHostLazy = LazyKt.lazy(() -> createReactHost(this));

  /**
   * Runs once, from the lazy initializer, so later changes in the gate's state do not affect the
   * host already built.
   */
  private static final ReactHost createReactHost(MainApplication application) {
    Context context = application.getApplicationContext();
    Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
    ProtectedBundle gate = ProtectedBundle.INSTANCE;
    // The gate is asked only when it is available, and the URL is null otherwise.
    String bundleUrl = gate.isAvailable() ? gate.getBundleUrl() : null;
    // The app's own packages are appended after the list that PackageList returns.
    ArrayList packages = new PackageList(application).getPackages();
    packages.add(new StarterReactPackage());
    packages.add(new CoreModulesPackage());
    packages.add(new LearningReminderPackage());
    packages.add(new KanjiStrokeReactPackage());
    packages.add(new ThaiTextReactPackage());
    packages.add(new WeChatReactPackage());
    packages.add(new OneClickAuthReactPackage());
    packages.add(new FoldableLayoutReactPackage());
    Intrinsics.checkNotNullExpressionValue(packages, "apply(...)");
    return DefaultReactHost.getDefaultReactHost(context, packages, "index", "index", bundleUrl, null, false);
  }

  @Override
  public ReactHost getReactHost() {
    // The first call builds the host. Every later call returns that same instance.
    return (ReactHost)this.reactHostLazy.getValue();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // React Native loads at every process start, but the host itself is still built only on
    // demand.
    ReactNativeApplicationEntryPoint.loadReactNative(this);
  }
}
