/*
 * Stores localized radio UI strings that arrive as a JSON object in the private
 * "radio-localization" SharedPreferences, and looks them up again with built-in fallback text.
 * saveLocalization writes keys that already carry the "radio." prefix, while getLocalizedText adds
 * that prefix to a bare key. For example, saving {"radio.play": "X"} makes getLocalizedText(ctx,
 * "play") return "X". Saves only add or overwrite keys, so values stay until the same key is saved
 * again.
 */
package com.elnolor.mobile;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class RadioLocalizer {

    public static final RadioLocalizer INSTANCE = new RadioLocalizer();

    private RadioLocalizer() {}

    public final void saveLocalization(Context context, String payload) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(payload, "payload");

        // A malformed payload throws JSONException here, before the editor is opened, so nothing
        // is written.
        JSONObject localization = new JSONObject(payload);
        SharedPreferences.Editor editor = context.getSharedPreferences("radio-localization", Context.MODE_PRIVATE).edit();
        Iterator<String> keys = localization.keys();
        Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");

        // Only keys in the "radio." namespace are stored
        while (keys.hasNext()) {
            String key = keys.next();
            Intrinsics.checkNotNull(key);
            if (StringsKt.startsWith(key, "radio.", false)) {
                // getString stores non-string JSON values as their text form, so a value of 5 is
                // saved as "5".
                editor.putString(key, localization.getString(key));
            }
        }

        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a lookup made right afterwards already sees the new values.
        editor.apply();
    }

    public final String getLocalizedText(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");

        String localized = context
                .getSharedPreferences("radio-localization", Context.MODE_PRIVATE)
                .getString("radio." + key, null);
        if (localized != null) {
            return localized;
        }

        // When nothing is stored, known keys get built-in text and any other key is returned
        // unchanged, so this method never returns null.
        switch (key) {
            case "title": return "\u7535\u53f0";
            case "schedule": return "\u4eca\u65e5\u65e5\u7a0b";
            case "brand": return "\u4ec0\u4e48\u5355\u8bcd \u00b7 \u7535\u53f0";
            case "share": return "\u5206\u4eab\u8fd9\u4e00\u53e5";
            case "saveShareHint": return "\u8bf7\u901a\u8fc7\u5206\u4eab\u83dc\u5355\u4fdd\u5b58\u56fe\u7247";
            case "previousLine": return "\u4e0a\u4e00\u53e5";
            case "play": return "\u64ad\u653e";
            case "pause": return "\u6682\u505c";
            case "stop": return "\u505c\u6b62";
            case "nextLine": return "\u4e0b\u4e00\u53e5";
            case "exportAudio": return "\u5bfc\u51fa\u5f55\u97f3\u5305";
            case "wordWalkman": return "\u5355\u8bcd\u968f\u8eab\u542c";
            case "downloadFirst": return "\u8bf7\u5148\u4e0b\u8f7d\u5f55\u97f3";
            case "playbackChannel": return "\u7535\u53f0\u64ad\u653e";
            case "reminderBody": return "5 \u5206\u949f\u540e\u5f00\u59cb\uff0c\u6253\u5f00\u7535\u53f0\u6536\u542c";
            case "exportFailed": return "\u65e0\u6cd5\u5bfc\u51fa\u5f55\u97f3\uff0c\u8bf7\u91cd\u8bd5";
            case "audioOrigin": return "\u4e0d\u652f\u6301\u6b64\u5f55\u97f3\u5730\u5740";
            case "downloadFailed": return "\u79bb\u7ebf\u5f55\u97f3\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
            case "recordingInvalid": return "\u5f55\u97f3\u6587\u4ef6\u65e0\u6548";
            case "recordingLarge": return "\u5f55\u97f3\u6587\u4ef6\u8fc7\u5927";
            case "recordingSaveFailed": return "\u65e0\u6cd5\u4fdd\u5b58\u5f55\u97f3";
            case "recordingMissing": return "\u6b64\u5f55\u97f3\u6682\u4e0d\u53ef\u7528";
            case "storageFull": return "\u79bb\u7ebf\u5b58\u50a8\u7a7a\u95f4\u5df2\u6ee1";
            case "nativeFocusError": return "\u65e0\u6cd5\u53d6\u5f97\u97f3\u9891\u64ad\u653e\u6743\u9650";
            case "nativeStartError": return "\u65e0\u6cd5\u542f\u52a8\u7535\u53f0";
            case "nativeLoadError": return "\u8be5\u5f55\u97f3\u65e0\u6cd5\u52a0\u8f7d";
            case "nativePlayError": return "\u8be5\u5f55\u97f3\u65e0\u6cd5\u64ad\u653e\uff0c\u8bf7\u91cd\u8bd5";
            // An unknown key comes back as itself, so missing text shows up as the raw key rather
            // than as a blank.
            default: return key;
        }
    }
}
