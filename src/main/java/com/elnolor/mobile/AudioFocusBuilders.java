/*
 * Wraps the AudioFocusRequest.Builder constructor in one static factory method.
 */
package com.elnolor.mobile;

import android.media.AudioFocusRequest;

public abstract class AudioFocusBuilders {
  public static AudioFocusRequest.Builder createFocusRequestBuilder(int focusGain) {
    return new AudioFocusRequest.Builder(focusGain);
  }
}
