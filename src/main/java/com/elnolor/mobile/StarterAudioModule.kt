/*
 * Plays short audio clips for React Native callers, either from bundled assets under
 * starter_audio/ or from raw resources named by a URI, and keeps only the latest MediaPlayer in
 * player. Each play call first releases the current player through stopCurrent, then builds a new
 * one, feeds it a file descriptor slice, prepares synchronously and resolves true once playback
 * starts. The completion and error listeners clear player only while it still points at the
 * finishing instance, so a newer player is kept. At construction a background task deletes a cache
 * directory, two preference files and a keystore entry, and ignores any failure.
 */
package com.elnolor.mobile

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.security.KeyStore
import java.util.concurrent.Executors

@ReactModule(name = StarterAudioModule.NAME)
class StarterAudioModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  private var player: MediaPlayer? = null
  /**
   * Single-thread executor used only for the startup cleanup; invalidate shuts it down with
   * shutdownNow, which interrupts the cleanup if it is still running.
   */
  private val executor = Executors.newSingleThreadExecutor()

  init {
    executor.execute {
      // Any exception from the cleanup steps is discarded, so a failed deletion never reaches the
      // caller or stops module creation.
      runCatching {
        val cacheRoot = File(reactContext.noBackupFilesDir, "starter-audio-packs")
        cacheRoot.deleteRecursively()
        reactContext.deleteSharedPreferences("starter-pack-v2")
        reactContext.deleteSharedPreferences("starter-pack-keys-v2")
        KeyStore.getInstance("AndroidKeyStore").run {
          // The AndroidKeyStore must be loaded before entries can be deleted; it takes no stream,
          // hence null.
          load(null)
          deleteEntry("elnolor.starter-pack.v2")
        }
      }
    }
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    executor.shutdownNow()
    stopCurrent()
    super.invalidate()
  }

  @ReactMethod
  fun playAsset(path: String?, promise: Promise) {
    val assetPath = path?.trim()
    // The trimmed path must start with starter_audio/ and contain no ".." or backslash, e.g.
    // "starter_audio/../x.mp3" is rejected while " starter_audio/a.mp3 " passes after trimming.
    if (assetPath.isNullOrEmpty() || !assetPath.startsWith("starter_audio/") || assetPath.contains("..") || assetPath.contains('\\')) {
      promise.reject("E_STARTER_AUDIO_PATH", "Invalid starter audio asset path")
      return
    }

    try {
      stopCurrent()
      val mediaPlayer = MediaPlayer()
      // Assigned before setup so that if any later step throws, the stopCurrent in the catch
      // releases this half-built player.
      player = mediaPlayer
      mediaPlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      // use closes the asset descriptor once setDataSource has taken it; the offset and length
      // restrict playback to this asset's bytes.
      reactContext.assets.openFd(assetPath).use { descriptor ->
        mediaPlayer.setDataSource(
          descriptor.fileDescriptor,
          descriptor.startOffset,
          descriptor.length,
        )
      }
      attachPlayerListeners(mediaPlayer)
      // prepare blocks the calling thread until the data is ready, so start follows immediately.
      mediaPlayer.prepare()
      mediaPlayer.start()
      promise.resolve(true)
    } catch (e: Exception) {
      stopCurrent()
      promise.reject("E_STARTER_AUDIO_PLAY", e)
    }
  }

  @ReactMethod
  fun playRawResource(uriString: String?, promise: Promise) {
    val resourceName = extractRawResourceName(uriString)
    if (resourceName.isNullOrBlank()) {
      // A URI with no usable name resolves false rather than rejecting, unlike the not-found and
      // open failures below.
      promise.resolve(false)
      return
    }

    val resourceId = reactContext.resources.getIdentifier(resourceName, "raw", reactContext.packageName)
    // getIdentifier returns 0 when no raw resource has this name.
    if (resourceId == 0) {
      promise.reject("E_RAW_AUDIO_NOT_FOUND", "Raw audio resource not found: $resourceName")
      return
    }

    try {
      stopCurrent()
      val mediaPlayer = MediaPlayer()
      player = mediaPlayer
      mediaPlayer.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build(),
      )

      val descriptor = reactContext.resources.openRawResourceFd(resourceId)
      if (descriptor == null) {
        // The new player is already stored in player, so it is released before rejecting.
        stopCurrent()
        promise.reject("E_RAW_AUDIO_OPEN", "Unable to open raw audio resource: $resourceName")
        return
      }

      descriptor.use { data ->
        mediaPlayer.setDataSource(data.fileDescriptor, data.startOffset, data.length)
      }

      attachPlayerListeners(mediaPlayer)
      mediaPlayer.prepare()
      mediaPlayer.start()
      promise.resolve(true)
    } catch (e: Exception) {
      stopCurrent()
      promise.reject("E_RAW_AUDIO_PLAY", e)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    stopCurrent()
    promise.resolve(true)
  }

  private fun stopCurrent() {
    val current = player
    // The field is cleared before stopping so listeners and later calls never see a released
    // player.
    player = null
    current?.let {
      // stop and release are wrapped separately because stop can throw in some player states, and
      // release must still run.
      runCatching { it.stop() }
      runCatching { it.release() }
    }
  }

  private fun attachPlayerListeners(mediaPlayer: MediaPlayer) {
    mediaPlayer.setOnCompletionListener { completedPlayer ->
      if (player === completedPlayer) {
        player = null
      }
      completedPlayer.release()
    }
    mediaPlayer.setOnErrorListener { erroredPlayer, _, _ ->
      if (player === erroredPlayer) {
        player = null
      }
      erroredPlayer.release()
      // Returning true marks the error handled, so MediaPlayer does not also call the completion
      // listener, which would release the player a second time.
      true
    }
  }

  private fun extractRawResourceName(uriString: String?): String? {
    val trimmed = uriString?.trim()
    if (trimmed.isNullOrEmpty()) {
      return null
    }

    val clean = trimmed.substringBefore('?').substringBefore('#').substringAfterLast('/')

    return clean.removeSuffix(".mp3")
  }

  companion object {
    const val NAME = "StarterAudio"
  }
}
