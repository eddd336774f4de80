/*
 * Keeps each player's playback parameters in a shadow field, starting at speed 1, so the value set
 * is the value read back.
 */
package com.elnolor.mobile;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone's media player keeps its playback parameters (Robolectric's answers null). */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {
  private PlaybackParams params = new PlaybackParams().setSpeed(1f);

  @Implementation
  protected PlaybackParams getPlaybackParams() {
    return params;
  }

  @Implementation
  protected void setPlaybackParams(PlaybackParams value) {
    // The value is stored as given, so a null set is what the getter answers.
    params = value;
  }
}
