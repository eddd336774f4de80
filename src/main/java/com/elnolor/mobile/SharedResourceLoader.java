/*
 * Opens bundled files by asset path. Paths listed in the JSON index asset
 * "shared-resource-index.json" are redirected to Android resources named "type/name". The index is
 * read lazily on the first openResource call and kept for the loader's lifetime. If the index file
 * is missing, every path falls through to a plain asset open.
 */
package com.elnolor.mobile;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class SharedResourceLoader {
  private final Context context;
  /**
   * Lazy loading means no asset I/O happens when the loader is constructed. A failure while
   * reading the index surfaces from the first openResource call.
   */
  private final Lazy index = LazyKt.lazy(() -> loadIndex(this));

  public SharedResourceLoader(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  private final JSONObject getIndex() { return (JSONObject)this.index.getValue(); }

  // Maps asset paths to "type/name" raw resources; empty when the index asset is absent.
  private static final JSONObject loadIndex(SharedResourceLoader loader) {
    try {
      try {
        InputStream input = loader.context.getAssets().open("shared-resource-index.json");
        Intrinsics.checkNotNullExpressionValue(input, "open(...)");
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charsets.UTF_8), 8192);
        JSONObject json;
        try {
          json = new JSONObject(TextStreamsKt.readText(reader));
        } catch (Throwable tx) {
          CloseableKt.closeFinally(reader, tx);
          throw tx;
        }
        CloseableKt.closeFinally(reader, null);
        return json;
      } catch (FileNotFoundException e) {
        // Only a missing index is tolerated. Malformed JSON or other read errors propagate through
        // rethrow.
        return new JSONObject();
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public final InputStream openResource(String path) throws IOException {
    Intrinsics.checkNotNullParameter(path, "path");
    // A path with no entry gets an empty mapping and is opened as an ordinary asset, which throws
    // if the asset does not exist.
    String packaged = getIndex().optString(path);
    Intrinsics.checkNotNull(packaged);
    if (packaged.length() == 0) {
      InputStream input = this.context.getAssets().open(path);
      Intrinsics.checkNotNullExpressionValue(input, "open(...)");
      return input;
    }
    // For "raw/intro" the type is "raw" and the name "intro". With no slash both parts become the
    // whole string, so "intro" looks up type "intro" and name "intro".
    String type = kotlin.text.StringsKt.substringBefore(packaged, '/', packaged);
    String name = kotlin.text.StringsKt.substringAfter(packaged, '/', packaged);
    Resources resources = this.context.getResources();
    // getIdentifier returns 0 when nothing matches. That case becomes an IllegalStateException
    // naming both the requested path and its mapping.
    int id = resources.getIdentifier(name, type, this.context.getPackageName());
    if (id == 0) throw new IllegalStateException("Shared packaged resource missing: " + path + " (" + packaged + ")");
    InputStream input = this.context.getResources().openRawResource(id);
    Intrinsics.checkNotNullExpressionValue(input, "openRawResource(...)");
    return input;
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The generic cast is erased at runtime, so the original exception object is thrown as it is.
    throw (T) thrown;
  }
}
