package com.elnolor.mobile;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The phone's sound pool for sounds loaded from a file descriptor (Robolectric's loads only paths
 * and resources): each load gets the next sample id and reports itself loaded on the main thread,
 * as the phone's decoder does; plays are recorded by sample id.
 */
@Implements(SoundPool.class)
public class PhoneSoundPool extends ShadowSoundPool {
  public static final List<Integer> played = new ArrayList<>();
  @RealObject private SoundPool pool;
  private SoundPool.OnLoadCompleteListener loaded;
  private int samples;

  @Implementation
  @Override
  protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
    loaded = listener;
    super.setOnLoadCompleteListener(listener);
  }

  @Implementation
  protected int _load(FileDescriptor fd, long offset, long length, int priority) {
    int sample = ++samples;
    new Handler(Looper.getMainLooper()).post(() -> { if (loaded != null) loaded.onLoadComplete(pool, sample, 0); });
    return sample;
  }

  @Implementation
  @Override
  protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
    played.add(soundID);
    return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
  }
}
