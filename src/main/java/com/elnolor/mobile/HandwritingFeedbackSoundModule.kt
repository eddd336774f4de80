/*
 * Plays short WAV feedback sounds from assets through a SoundPool that is created on first use.
 * ensurePool builds the pool once under a lock, starts loading each listed asset and records its
 * sample id by name. The load-complete listener marks ids as ready. play either plays a ready id
 * at once or stores it as pending, and the listener plays it when loading finishes. invalidate
 * releases the pool and clears all state under the same lock.
 */
package com.elnolor.mobile

import android.media.AudioAttributes
import android.media.SoundPool
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.IOException

@ReactModule(name = HandwritingFeedbackSoundModule.NAME)
class HandwritingFeedbackSoundModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "HandwritingFeedbackSound"
    private const val VOLUME = 0.9f
    private val SOUNDS = listOf("handwriting_correct", "handwriting_wrong")
  }

  private val lock = Any()
  private var pool: SoundPool? = null
  private val soundIds = mutableMapOf<String, Int>()
  /**
   * This holds the sample ids whose load finished with status 0.
   */
  private val ready = mutableSetOf<Int>()
  /**
   * Only one pending id is kept, so a second early play replaces the first.
   */
  private var pending: Int? = null

  override fun getName() = NAME

  override fun invalidate() {
    synchronized(lock) {
      pool?.release()
      pool = null
      soundIds.clear()
      ready.clear()
      pending = null
    }
    super.invalidate()
  }

  @ReactMethod
  fun preload() {
    ensurePool()
  }

  @ReactMethod
  fun play(name: String) {
    val soundPool = ensurePool()
    val soundId = synchronized(lock) {
      // Unknown names and sounds whose asset could not be opened are ignored.
      val id = soundIds[name] ?: return
      if (id !in ready) {
        // Played once loading completes.
        pending = id
        return
      }
      id
    }
    // The sound is played outside the lock, using the pool returned by ensurePool.
    soundPool.play(soundId, VOLUME, VOLUME, 1, 0, 1f)
  }

  private fun ensurePool(): SoundPool {
    synchronized(lock) {
      pool?.let { return it }
      val created = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
        .build()
      // A nonzero status leaves the id out of ready, so each later play only stores it as pending.
      created.setOnLoadCompleteListener { loadedPool, sampleId, status ->
        if (status != 0) return@setOnLoadCompleteListener
        val shouldPlay = synchronized(lock) {
          ready.add(sampleId)
          (pending == sampleId).also { if (it) pending = null }
        }
        if (shouldPlay) loadedPool.play(sampleId, VOLUME, VOLUME, 1, 0, 1f)
      }
      SOUNDS.forEach { name ->
        try {
          reactContext.assets.openFd("$name.wav").use { file ->
            soundIds[name] = created.load(file, 1)
          }
        } catch (_: IOException) {
          // Sounds whose asset cannot be opened are skipped.
        }
      }
      pool = created
      return created
    }
  }
}
