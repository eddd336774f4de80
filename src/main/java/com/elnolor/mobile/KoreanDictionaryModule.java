/*
 * Exposes a "KoreanDictionary" React Native module. Its loadEnglish method reads a gzip-compressed
 * UTF-8 asset on a background thread and resolves the promise with the whole decoded text, or
 * rejects it on failure. The module owns a single-thread executor, and invalidate shuts it down
 * and interrupts any running read.
 */
package com.elnolor.mobile;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class KoreanDictionaryModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext context;
  private final ExecutorService executor;

  public KoreanDictionaryModule(ReactApplicationContext context) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    // With one worker thread, concurrent loadEnglish calls run one after another rather than in
    // parallel.
    this.executor = Executors.newSingleThreadExecutor();
  }

  @Override
  public String getName() { return "KoreanDictionary"; }

  @Override
  public void invalidate() {
    this.executor.shutdownNow();
    super.invalidate();
  }

  @ReactMethod
  public final void loadEnglish(final Promise promise) {
    Intrinsics.checkNotNullParameter(promise, "promise");
    // The promise is settled from the worker thread, never from the caller's thread.
    this.executor.execute(() -> {
      try {
        InputStream input = this.context.getAssets().open("korean-content-en.dict");
        String text;
        try {
          // The dictionary asset is gzip-compressed UTF-8 text.
          BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(input), Charsets.UTF_8), 8192);
          try {
            text = TextStreamsKt.readText(reader);
          } catch (Throwable tx) {
            // closeFinally closes the reader and keeps the read failure as the primary exception.
            // The failure then propagates to the outer handlers.
            CloseableKt.closeFinally(reader, tx);
            throw tx;
          }
          CloseableKt.closeFinally(reader, null);
        } catch (Throwable tx) {
          // The raw asset stream is closed on failure too, so a bad gzip header does not leak it.
          CloseableKt.closeFinally(input, tx);
          throw tx;
        }
        CloseableKt.closeFinally(input, null);
        promise.resolve(text);
      } catch (Exception e) {
        promise.reject("E_KOREAN_DICTIONARY", "韩语英文内容字典加载失败", e);
      }
    });
  }
}
