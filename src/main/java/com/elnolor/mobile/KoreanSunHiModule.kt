/*
 * Plays Korean speech clips for JavaScript callers through a React Native module, one clip at a
 * time. A request is normalized and hashed into a cache key, and the module reuses a cached MP3 if
 * it has one. Otherwise it reads a packaged asset listed in a JSON manifest, or downloads the
 * clip, then plays it with MediaPlayer. Player and promise state are only touched on the UI queue
 * thread, and file and network work runs on a single background executor. A generation counter
 * ties each background task to the request that started it, so work left over from a superseded
 * request does nothing.
 */
package com.elnolor.mobile

import android.media.AudioAttributes
import android.media.MediaPlayer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class KoreanSunHiModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  private var player: MediaPlayer? = null
  private var activePromise: Promise? = null
  private var activeKey: String? = null
  // Bumped on every stop; background work compares against it to detect stale requests.
  @Volatile private var generation = 0L
  private val executor = Executors.newSingleThreadExecutor()
  private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .build()
  private val packagedAssets = SharedResourceLoader(context)
  /**
   * Parsed once on first use; if the asset is absent or malformed this stays null and every lookup
   * falls through to the download path.
   */
  private val manifest by lazy {
    runCatching {
      context.assets.open("GuestStudyAudioManifest.json").bufferedReader(Charsets.UTF_8).use { reader ->
        JSONObject(reader.readText()).getJSONObject("mapping")
      }
    }.getOrNull()
  }

  override fun getName() = "KoreanSunHi"

  /**
   * Playback is stopped on the UI queue, while the executor and HTTP calls are cancelled directly,
   * so no queued clip work or download outlives the module.
   */
  override fun invalidate() {
    context.runOnUiQueueThread { stopCurrent() }
    executor.shutdownNow()
    client.dispatcher.cancelAll()
    client.connectionPool.evictAll()
    super.invalidate()
  }

  @ReactMethod
  fun speak(text: String?, rate: Double, promise: Promise) {
    val normalized = ClipKeys.normalizeText(text ?: "")
    // Normalization runs first, so text made only of whitespace or control characters is rejected
    // as empty.
    if (normalized.isEmpty() || normalized.length > 20_000) {
      promise.reject("E_SUNHI_TEXT", "没有可朗读的文本，或文本过长")
      return
    }
    context.runOnUiQueueThread {
      val key = ClipKeys.cacheKey(normalized)
      // A repeat request for the clip already in flight resolves its own promise at once and
      // leaves the earlier promise to finish with the playback.
      if (activeKey == key && activePromise != null) { promise.resolve(true); return@runOnUiQueueThread }
      stopCurrent()
      // The generation is read after stopCurrent has bumped it, so this request's number stays
      // current until the next stop.
      val currentGeneration = generation; activeKey = key; activePromise = promise
      executor.execute {
        if (generation != currentGeneration) return@execute
        try {
          val file = audioFile(normalized, currentGeneration)
          context.runOnUiQueueThread {
            if (generation != currentGeneration) return@runOnUiQueueThread
            try {
              val nextPlayer = MediaPlayer()
              player = nextPlayer
              nextPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
              nextPlayer.setDataSource(file.absolutePath)
              nextPlayer.setOnCompletionListener { finish(currentGeneration, true) }
              nextPlayer.setOnErrorListener { _, _, _ -> finish(currentGeneration, false); true }
              nextPlayer.prepare()
              // Speed is set after prepare and clamped, so a rate of 3.0 plays at 2.0 and 0.1
              // plays at 0.5.
              nextPlayer.playbackParams = nextPlayer.playbackParams.setSpeed(rate.toFloat().coerceIn(0.5f, 2.0f))
              nextPlayer.start()
            } catch (_: Exception) {
              finish(currentGeneration, false)
            }
          }
        } catch (error: ClipMissingException) {
          // HTTP 404 or 410 becomes a distinct "missing" rejection; other failures, including
          // stale-generation checks, reach the generic branch, where finish ignores them if the
          // request is stale.
          context.runOnUiQueueThread { finish(currentGeneration, false, "E_SUNHI_MISSING", "该内容暂无发音资源") }
        } catch (_: Exception) {
          context.runOnUiQueueThread { finish(currentGeneration, false) }
        }
      }
    }
  }

  @ReactMethod
  fun progress(promise: Promise) {
    context.runOnUiQueueThread {
      val current = player
      // Resolves null when nothing is playing or the player throws; position and duration are
      // MediaPlayer milliseconds.
      val snapshot = current?.let {
        runCatching { if (it.isPlaying) Pair(it.currentPosition, it.duration) else null }.getOrNull()
      }
      promise.resolve(snapshot?.let { (position, duration) ->
        Arguments.createMap().apply {
          putDouble("position", position.toDouble())
          putDouble("duration", duration.toDouble())
        }
      })
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    context.runOnUiQueueThread { stopCurrent(); promise.resolve(true) }
  }

  private fun audioFile(text: String, expectedGeneration: Long): File {
    check(generation == expectedGeneration)
    val file = File(directory(), "${ClipKeys.cacheKey(text)}.mp3")
    // A valid cache hit has its modification time refreshed, and eviction below uses that time as
    // its recency order.
    if (file.isFile && ClipKeys.isMpegData(file.readBytes())) { file.setLastModified(System.currentTimeMillis()); return file }
    file.delete()
    // Manifest paths count only when they start with "kr/" and contain no "..", so entries cannot
    // reach outside that asset folder.
    val packaged = manifest?.optString(text)
      ?.takeIf { it.startsWith("kr/") && !it.contains("..") }
      ?.let { relativePath -> runCatching { packagedAssets.openResource(relativePath).use(InputStream::readBytes) }.getOrNull() }
    val bytes = packaged ?: downloadClip(text, expectedGeneration)
    check(ClipKeys.isMpegData(bytes))
    // Bytes go to a temporary file first and are renamed into place, so a half-written clip never
    // carries the final cache name.
    val temp = File(directory(), "${file.name}.tmp")
    try {
      temp.writeBytes(bytes)
      check(temp.renameTo(file))
    } finally {
      temp.delete()
    }
    // Evict the least recently used clips until the cache fits its size limit.
    var total = directory().listFiles()?.sumOf { it.length() } ?: 0L
    // The new clip is excluded and the oldest files go first; once the total is at or under 80
    // MiB, the return skips each remaining file.
    directory().listFiles()?.filter { it != file }?.sortedWith(compareBy<File> { it.lastModified() })?.forEach {
      if (total <= ClipKeys.MAX_CACHE_BYTES) return@forEach
      val size = it.length(); if (it.delete()) total -= size
    }
    return file
  }

  private fun downloadClip(text: String, expectedGeneration: Long): ByteArray {
    check(generation == expectedGeneration)
    val request = Request.Builder()
      .url(ClipKeys.clipUrl(text))
      .header("Accept", "audio/mpeg, audio/*;q=0.9")
      .build()
    client.newCall(request).execute().use {
      // A 2xx body is returned only if it passes the MPEG check.
      if (it.code in 200..299) {
        val bytes = it.body?.bytes() ?: throw IOException("Clip download returned an empty body")
        if (!ClipKeys.isMpegData(bytes)) throw IOException("Clip download returned non-MPEG payload")
        return bytes
      }
      if (it.code == 404 || it.code == 410) throw ClipMissingException()
      throw IOException("Clip download failed with HTTP ${it.code}")
    }
  }

  private fun directory(): File = File(context.cacheDir, "korean-sunhi-v1").also { it.mkdirs() }

  private fun finish(expectedGeneration: Long, success: Boolean, code: String = "E_SUNHI_AUDIO", message: String = "韩语发音暂时无法加载，请检查网络后重试") {
    if (generation != expectedGeneration) return
    // activePromise is cleared before stopCurrent, so stopCurrent does not resolve it false ahead
    // of the real result.
    val promise = activePromise; activePromise = null; stopCurrent()
    if (success) promise?.resolve(true) else promise?.reject(code, message)
  }

  private fun stopCurrent() {
    // Bumping the generation first makes any pending callbacks and background steps of the old
    // request no-ops.
    generation += 1
    player?.let { candidate -> runCatching { candidate.stop() }; candidate.release() }
    player = null; activeKey = null; activePromise?.resolve(false); activePromise = null
  }

  companion object ClipKeys {
    const val REVISION = "sunhi-rate-minus10-v1"
    const val VOICE = "ko-KR-SunHiNeural"
    const val MEDIA_BASE_URL = "https://media.example/tts"
    /**
     * 80 MiB cap on the total size of the clip directory.
     */
    private const val MAX_CACHE_BYTES = 80L * 1024 * 1024

    /**
     * Applies NFC, then folds each run of control or whitespace characters into one space and
     * trims, so "a\t\n b " becomes "a b".
     */
    fun normalizeText(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)
      .replace("[\\p{Cc}\\s]+".toRegex(), " ")
      .trim()

    /**
     * The text is normalized again here, so raw and pre-normalized input give the same key; a NUL
     * byte separates the revision from the text.
     */
    fun cacheKey(text: String) = sha256Hex("$REVISION\u0000${normalizeText(text)}")

    fun clipUrl(text: String) = "$MEDIA_BASE_URL/$REVISION/${cacheKey(text)}.mp3"

    /**
     * Yields 64 lowercase hex characters.
     */
    fun sha256Hex(text: String) = MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

    // Accepts an ID3 tag or an MPEG audio frame sync header within the first 4 KiB.
    fun isMpegData(bytes: ByteArray): Boolean {
      // Data under 512 bytes is rejected even if it is a valid header.
      if (bytes.size < 512) return false
      if (String(bytes, 0, 3, Charsets.US_ASCII) == "ID3") return true
      return (0..(bytes.size - 3).coerceAtMost(4093)).any {
        val first = bytes[it].toInt() and 0xff
        val second = bytes[it + 1].toInt() and 0xff
        // Needs 0xFF then three set high bits, a version field that is not 01 and a layer field
        // that is not 00; for example 0xFF 0xFB passes, with version 3 and layer 1.
        first == 0xff && (second and 0xe0) == 0xe0 && ((second shr 3) and 3) != 1 && ((second shr 1) and 3) != 0
      }
    }
  }

  /**
   * Thrown only for a 404 or 410 response, so speak can report content with no audio differently
   * from network errors.
   */
  private class ClipMissingException : Exception()
}
