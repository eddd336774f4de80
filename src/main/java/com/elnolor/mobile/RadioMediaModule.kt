/*
 * Bridges JavaScript to native radio features: cached MP3 downloads, a foreground playback
 * service, scheduling, localization, and sharing of zip archives and rendered PNG cards. Every
 * audio URL maps to a cache file under filesDir/radio-audio through file(), which also restricts
 * the origin; cached, download and shareArchive all rely on that mapping. Blocking work runs one
 * task at a time on a single worker thread. Calls into RadioPlaybackService are posted to the main
 * looper. Failures reject with codes such as E_RADIO_DOWNLOAD, usually with a localized message.
 */
package com.elnolor.mobile

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javax.net.ssl.HttpsURLConnection

class RadioMediaModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * One thread runs download, shareArchive and shareCard in order, so a second download of the
   * same URL waits and then finds the cached file.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun getName(): String = "RadioMedia"

  // Queued work still settles its promises; the worker thread then ends.
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  /**
   * Empty stubs for the event-emitter contract; events themselves are emitted by the listener set
   * in startQueue.
   */
  @ReactMethod fun addListener(name: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  /**
   * Runs mkdirs on every call, and its result is ignored when the directory already exists.
   */
  private fun directory(): File =
    File(reactApplicationContext.filesDir, "radio-audio").apply { mkdirs() }

  // Only HTTPS URLs from the audio host are accepted; the cache file is named by the URL's SHA-256.
  private fun file(urlText: String): File {
    val uri = URI(urlText)
    // Port -1 means none was given, and an explicit 443 is also allowed; any other scheme, host,
    // port or embedded user info throws the localized audioOrigin text.
    if (uri.scheme != "https" || uri.host != "audio-cdn.example" || uri.userInfo != null || uri.port != -1 && uri.port != 443)
      throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "audioOrigin"))
    // Hashes the whole URL text, query included, so URLs differing only in query get separate
    // files; the 32 digest bytes become 64 lowercase hex characters.
    val bytes = MessageDigest.getInstance("SHA-256").digest(urlText.toByteArray())
    val name = bytes.joinToString("") { "%02x".format(it) }
    return File(directory(), "$name.mp3")
  }

  @ReactMethod fun setLocalization(payload: String) {
    // The payload is stored first, so a running service refreshing its foreground state afterwards
    // can read it; with no service instance nothing is refreshed.
    RadioLocalizer.INSTANCE.saveLocalization(reactApplicationContext, payload)
    Handler(Looper.getMainLooper()).post {
      RadioPlaybackService.getInstance()?.refreshForeground()
    }
  }
  @ReactMethod fun schedule(payload: String, promise: Promise) {
    try {
      promise.resolve(RadioScheduleManager.instance.saveScheduleAndReschedule(reactApplicationContext, payload))
    } catch (error: Exception) {
      promise.reject("E_RADIO_SCHEDULE", error)
    }
  }
  /**
   * Resolves null when there is no current activity or no radioEpisode extra; with consume true
   * the extra is removed, so a later call on the same intent resolves null.
   */
  @ReactMethod fun pendingEpisode(consume: Boolean, promise: Promise) {
    val intent = reactApplicationContext.currentActivity?.intent
    val episode = intent?.getStringExtra("radioEpisode")
    if (consume) intent?.removeExtra("radioEpisode")
    promise.resolve(episode)
  }
  @ReactMethod fun cached(url: String, promise: Promise) {
    // Counts as cached only above 512 bytes, the same threshold download uses; an absent or small
    // file resolves null, while a rejected origin rejects.
    try { val file = file(url); promise.resolve(if (file.isFile && file.length() > 512) file.toURI().toString() else null) }
    catch (error: Exception) { promise.reject("E_RADIO_CACHE", error) }
  }

  @ReactMethod fun download(urlText: String, promise: Promise) {
    executor.execute {
      var temporary: File? = null
      var connection: HttpsURLConnection? = null
      try {
        val destination = file(urlText)
        // A cache hit resolves before the quota check and without any network access.
        if (destination.isFile && destination.length() > 512) { promise.resolve(destination.toURI().toString()); return@execute }
        // Sums every file in the directory, leftover temp files included; at 512 MiB (536,870,912
        // bytes) or more, new downloads are refused.
        if ((directory().listFiles()?.sumOf { it.length() } ?: 0L) >= 512L * 1024L * 1024L)
          throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "storageFull"))
        connection = URI(urlText).toURL().openConnection() as HttpsURLConnection
        // A 3xx response is not followed and so fails the 200 check below instead of leaving the
        // checked host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        if (connection.responseCode != 200) throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "recordingMissing"))
        // contentLengthLong is -1 when no length is sent, which passes here; the loop below
        // enforces the same limit on the bytes actually read.
        if (connection.contentLengthLong > 32L * 1024L * 1024L) throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "recordingLarge"))
        // The partial download lives under a temp name in the same directory, so the cache name
        // only ever appears through the rename.
        temporary = File.createTempFile("download-", ".tmp", directory())
        var total = 0L
        connection.inputStream.use { input ->
          temporary.outputStream().use { output ->
            val buffer = ByteArray(8192)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              total += read
              // Checked before writing, so the file never exceeds 32 MiB: a 33,554,432-byte body
              // passes, one more byte throws.
              if (total > 32L * 1024L * 1024L) throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "recordingLarge"))
              output.write(buffer, 0, read)
            }
          }
        }
        // Accept only files that start with an ID3 tag or an MPEG frame sync.
        val header = ByteArray(3)
        // One read may return fewer than 3 bytes; the length check below rules out such tiny
        // files.
        temporary.inputStream().use { it.read(header) }
        val id3 = header[0].toInt() == 0x49 && header[1].toInt() == 0x44 && header[2].toInt() == 0x33
        // Frame sync means all 8 bits of the first byte and the top 3 of the second are set;
        // masking turns a signed byte such as -1 into 0xff.
        val frame = (header[0].toInt() and 0xff) == 0xff && (header[1].toInt() and 0xe0) == 0xe0
        if (!(temporary.length() > 512 && (id3 || frame))) throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "recordingInvalid"))
        if (!temporary.renameTo(destination)) throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "recordingSaveFailed"))
        // Cleared so the catch block cannot delete the file now stored under the cache name.
        temporary = null
        promise.resolve(destination.toURI().toString())
      } catch (error: Exception) {
        temporary?.delete()
        // Always rejects with the generic downloadFailed text; specific reasons such as
        // storageFull survive only in the attached cause.
        promise.reject("E_RADIO_DOWNLOAD", RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "downloadFailed"), error)
      } finally { connection?.disconnect() }
    }
  }

  @ReactMethod fun startQueue(payload: String, promise: Promise) {
    Handler(Looper.getMainLooper()).post {
      try {
        // Replaces any earlier listener; each state is forwarded to JavaScript as a RadioPlayback
        // event.
        RadioPlaybackService.stateListener = { state ->
          reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("RadioPlayback", state)
        }
        // Set before the start intent is sent, so the payload is in place whenever the service
        // handles the start action.
        RadioPlaybackService.pendingStart = payload
        ContextCompat.startForegroundService(reactApplicationContext, Intent(reactApplicationContext, RadioPlaybackService::class.java).setAction("start"))
        // Resolves once the start request is issued, not when playback begins.
        promise.resolve(true)
      } catch (error: Exception) { promise.reject("E_RADIO_START", error) }
    }
  }
  @ReactMethod fun playbackCommand(action: String) {
    // Commands sent while no service instance exists are dropped silently.
    Handler(Looper.getMainLooper()).post { RadioPlaybackService.getInstance()?.control(action) }
  }
  @ReactMethod fun playbackDeadline(epochMs: Double) {
    // JavaScript numbers arrive as Double; toLong drops any fractional milliseconds.
    Handler(Looper.getMainLooper()).post { RadioPlaybackService.getInstance()?.setDeadline(epochMs.toLong()) }
  }
  @ReactMethod fun playbackState(promise: Promise) {
    // Reads the stored snapshot directly on the bridge thread, with no main-looper hop.
    promise.resolve(RadioPlaybackService.lastStateJson)
  }
  @ReactMethod fun setNoise(kind: String, opacity: Double) {
    Handler(Looper.getMainLooper()).post { RadioPlaybackService.getInstance()?.playNoise(kind, opacity.toFloat()) }
  }

  @ReactMethod fun shareArchive(urls: com.facebook.react.bridge.ReadableArray, transcript: String, promise: Promise) {
    executor.execute {
      try {
        // Every URL passes through file(), so one off-origin or null entry rejects the whole
        // export.
        val sources = List(urls.size()) { file(requireNotNull(urls.getString(it))) }
        if (sources.isEmpty() || sources.any { !it.isFile })
          throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "downloadFirst"))
        val directory = File(reactApplicationContext.cacheDir, "radio-exports").apply { mkdirs() }
        // Exports older than 24 hours (86,400,000 ms) are purged before a new one is made,
        // including PNGs left by shareCard.
        directory.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }?.forEach { it.delete() }
        val archive = File.createTempFile("ElnoLor-Radio-", ".zip", directory)
        // Entries are transcript.txt first, then 001.mp3, 002.mp3 and so on in URL order.
        ZipOutputStream(archive.outputStream()).use { output ->
          output.putNextEntry(ZipEntry("transcript.txt"))
          output.write(transcript.toByteArray())
          output.closeEntry()
          sources.forEachIndexed { index, file ->
            output.putNextEntry(ZipEntry("%03d.mp3".format(index + 1)))
            file.inputStream().use { it.copyTo(output) }
            output.closeEntry()
          }
        }
        // getUriForFile throws when no provider with this authority covers the file, which lands
        // in the catch below.
        val uri = FileProvider.getUriForFile(reactApplicationContext, reactApplicationContext.packageName + ".radio-files", archive)
        val intent = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser starts from the application context
        // rather than an activity.
        reactApplicationContext.startActivity(Intent.createChooser(intent, RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "exportAudio")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("E_RADIO_EXPORT", RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "exportFailed"), error)
      }
    }
  }

  @ReactMethod fun shareCard(title: String, text: String, translation: String, theme: Int, save: Boolean, promise: Promise) {
    executor.execute {
      try {
        val width = 720; val height = 900
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val themes = listOf(Color.rgb(78, 101, 94), Color.rgb(252, 251, 248), Color.rgb(31, 29, 26))
        // Out-of-range themes are clamped for the background, but ink tests theme == 1 exactly, so
        // theme 5 gets the dark background with white ink.
        canvas.drawColor(themes[theme.coerceIn(0, 2)])
        val ink = if (theme == 1) Color.rgb(29, 26, 21) else Color.WHITE
        fun drawText(value: String, color: Int, startY: Float, size: Float, lines: Int) {
          val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size }
          // Wraps within 720 - 108 = 612 px, leaving 54 px margins, and ellipsizes the last
          // allowed line.
          val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, width - 108).setMaxLines(lines).setEllipsize(TextUtils.TruncateAt.END).setLineSpacing(8f, 1f).build()
          canvas.save(); canvas.translate(54f, startY); layout.draw(canvas); canvas.restore()
        }
        drawText(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "brand"), ink, 52f, 22f, 1)
        // Texts over 100 characters shrink from 40 to 30 px so more fits within seven lines.
        drawText(text, ink, 160f, if (text.length > 100) 30f else 40f, 7)
        drawText(translation, ink, 560f, 24f, 5)
        drawText(title, ink, 790f, 20f, 2)
        val directory = File(reactApplicationContext.cacheDir, "radio-exports").apply { mkdirs() }
        val file = File.createTempFile("Radio-", ".png", directory)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        if (save) {
          // RELATIVE_PATH and IS_PENDING need API 29, so older devices reject with the localized
          // saveShareHint text.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw IllegalArgumentException(RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "saveShareHint"))
          val resolver = reactApplicationContext.contentResolver
          val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ElnoLor")
            // The pending flag keeps the entry hidden from other apps until the copy finishes and
            // it is set back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
          }
          val saved = requireNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
          try {
            resolver.openOutputStream(saved)!!.use { output -> file.inputStream().use { it.copyTo(output) } }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); resolver.update(saved, values, null, null)
          } catch (error: Exception) { resolver.delete(saved, null, null); throw error }
          promise.resolve(saved.toString())
        } else {
          val uri = FileProvider.getUriForFile(reactApplicationContext, reactApplicationContext.packageName + ".radio-files", file)
          val intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          reactApplicationContext.startActivity(Intent.createChooser(intent, RadioLocalizer.INSTANCE.getLocalizedText(reactApplicationContext, "share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          promise.resolve(uri.toString())
        }
      } catch (error: Exception) { promise.reject("E_RADIO_CARD", error) }
    }
  }
}
