package com.elnolor.mobile;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The phone's audio track takes 16-bit samples, so a static track is ready once written. */
@Implements(AudioTrack.class)
public class PhoneAudioTrack extends ShadowAudioTrack {
  public static int samplesWritten;

  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    samplesWritten += sizeInShorts;
    return sizeInShorts;
  }
}
