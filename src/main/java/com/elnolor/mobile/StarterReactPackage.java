/*
 * Registers StarterAudioModule, RadioMediaModule, KoreanSunHiModule, KoreanDictionaryModule and
 * HandwritingFeedbackSoundModule with React Native as one package. Each module is created anew
 * with the context passed to createNativeModules, and the package contributes no view managers.
 */
package com.elnolor.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class StarterReactPackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        // Typing the array as the shared base class lets listOf build a single list from the five
        // different module types.
        return CollectionsKt.listOf(new ReactContextBaseJavaModule[]{
                new StarterAudioModule(reactContext),
                new RadioMediaModule(reactContext),
                new KoreanSunHiModule(reactContext),
                new KoreanDictionaryModule(reactContext),
                new HandwritingFeedbackSoundModule(reactContext)
        });
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        Intrinsics.checkNotNullParameter(reactContext, "reactContext");
        return CollectionsKt.emptyList();
    }
}
