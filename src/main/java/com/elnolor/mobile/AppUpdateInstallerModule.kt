/*
 * Downloads an update APK over HTTPS into an app-update cache folder, checks it against the
 * running app, and hands it to the system installer. download runs on a single background thread
 * that all instances share: it clears stale files, reuses a verified package or calls fetch, then
 * calls verify. fetch streams into a .part file, emits progress events to JavaScript through emit,
 * and renames the file when complete. The running and cancelled flags link download, cancel and
 * the copy loop, and install expects a path that download resolved.
 */
package com.elnolor.mobile

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateInstallerModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Set by cancel and polled by the copy loop in fetch; download clears it at start, so a cancel
   * sent before a download has no effect.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Allows one download at a time across calls to this instance; claimed with compareAndSet and
   * released in the finally block of the worker task.
   */
  private val running = AtomicBoolean(false)

  init {
    // Remove update packages that are not newer than this build.
    executor.execute {
      File(reactContext.cacheDir, DIRECTORY)
        .listFiles()
        ?.forEach { file ->
          val code = Regex("^update-(\\d+)\\.apk(\\.part)?$")
            .find(file.name)
            ?.groupValues
            ?.get(1)
            ?.toLongOrNull()
          // Names that do not match the pattern give null and are deleted too: notes.txt and
          // update-16.apk go, update-17.apk.part stays.
          if (code == null || code <= 16L) file.delete()
        }
    }
  }

  override fun getName() = NAME

  /**
   * Reports to JavaScript that this platform supports updating in place.
   */
  override fun getConstants(): Map<String, Any> = mapOf("supported" to true)

  @ReactMethod
  fun addListener(_eventName: String) {
  }

  @ReactMethod
  fun removeListeners(_count: Int) {
  }

  @ReactMethod
  fun cancel() {
    cancelled.set(true)
  }

  @ReactMethod
  fun download(url: String, version: Double, promise: Promise) {
    if (!url.startsWith("https://")) {
      promise.reject("E_URL", "Only https downloads are allowed")
      return
    }

    if (!running.compareAndSet(false, true)) {
      promise.reject("E_BUSY", "A download is already running")
      return
    }

    cancelled.set(false)
    // Truncates the version from JavaScript, for example 17.0 becomes 17 and 17.9 becomes 17.
    val targetVersion = version.toLong()
    executor.execute {
      try {
        val directory = File(reactContext.cacheDir, DIRECTORY)
        directory.mkdirs()
        val target = File(directory, "update-$targetVersion.apk")
        // Keeps only this version's package and partial file, so packages for other versions do
        // not build up.
        directory.listFiles()?.forEach { file ->
          if (file.name != target.name && file.name != "${target.name}.part") {
            file.delete()
          }
        }

        // A package from an earlier run that still verifies is returned without any network
        // request.
        if (target.exists() && verify(target, targetVersion)) {
          promise.resolve(target.absolutePath)
          return@execute
        }

        target.delete()
        val partial = File(directory, "${target.name}.part")
        fetch(url, partial, target)
        if (!verify(target, targetVersion)) {
          target.delete()
          throw IOException("E_APK_INVALID")
        }
        promise.resolve(target.absolutePath)
      } catch (error: Exception) {
        val code = when {
          // A cancel takes precedence over the error message, because the loop in fetch throws a
          // plain "cancelled" IOException.
          cancelled.get() -> "E_CANCELLED"
          error.message == "E_APK_INVALID" -> "E_APK_INVALID"
          else -> "E_DOWNLOAD"
        }
        promise.reject(code, error.message ?: code, error)
      } finally {
        running.set(false)
      }
    }
  }

  @ReactMethod
  fun install(path: String, promise: Promise) {
    try {
      val file = File(path)
      val directory = File(reactContext.cacheDir, DIRECTORY)
      // Compares canonical paths, so the file must sit directly in the update folder even if the
      // path holds "..".
      if (!file.exists() || file.parentFile?.canonicalPath != directory.canonicalPath) {
        promise.reject("E_MISSING", "Update package is missing")
        return
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !reactContext.packageManager.canRequestPackageInstalls()
      ) {
        val settings = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${reactContext.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactContext.startActivity(settings)
        // Returns "permission" instead of an error, so JavaScript can call install again after the
        // user allows installs.
        promise.resolve("permission")
        return
      }

      // The authority must match a FileProvider that covers the cache folder; otherwise
      // getUriForFile throws and the promise rejects with E_INSTALL.
      val uri = FileProvider.getUriForFile(
        reactContext,
        "${reactContext.packageName}.app-update",
        file,
      )
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      reactContext.startActivity(intent)
      promise.resolve("started")
    } catch (error: Exception) {
      promise.reject("E_INSTALL", error.message ?: "E_INSTALL", error)
    }
  }

  private fun fetch(url: String, part: File, target: File) {
    var connection: HttpURLConnection? = null
    try {
      connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        instanceFollowRedirects = true
      }
      val code = connection.responseCode
      // Redirects are followed, so the status and URL describe the final response; the protocol
      // check comes after the request, once the final URL is known.
      if (code !in 200..299) throw IOException("HTTP ${connection.responseCode}")
      if (connection.url.protocol != "https") throw IOException("Insecure redirect")

      // contentLengthLong is -1 when the server sends no length, so total can be negative in
      // progress events.
      val total = connection.contentLengthLong
      emit(0L, total)
      var received = 0L
      var lastProgress = 0L
      connection.inputStream.use { input ->
        part.outputStream().use { output ->
          val buffer = ByteArray(64 * 1024)
          while (!cancelled.get()) {
            val count = input.read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
            received += count
            val now = System.currentTimeMillis()
            // Limits progress events to about one every 200 ms, however small the reads are.
            if (now - lastProgress >= 200L) {
              emit(received, total)
              lastProgress = now
            }
          }
          if (cancelled.get()) throw IOException("cancelled")
        }
      }

      // The length check runs only when a length was sent; with -1 the final event reports
      // received as the total, such as 5000 of 5000.
      if (total > 0L && received != total) throw IOException("Incomplete download")
      emit(received, total.takeIf { it > 0L } ?: received)
      if (!part.renameTo(target)) throw IOException("Could not save update package")
    } finally {
      connection?.disconnect()
      // After a successful rename the partial file no longer exists, so this only removes
      // leftovers from failed or cancelled downloads.
      part.delete()
    }
  }

  private fun verify(file: File, expectedVersion: Long): Boolean {
    val manager = reactContext.packageManager
    val archive = archiveInfo(manager, file.absolutePath) ?: return false
    if (archive.packageName != reactContext.packageName) return false
    // Rejects only lower version codes: when 17 is expected, a package with 18 passes.
    if (PackageInfoCompat.getLongVersionCode(archive) < expectedVersion) return false
    // Before API 28 the signers are not compared.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true

    // The package must be signed by exactly the signers of the installed app.
    val installed = manager.getPackageInfo(
      reactContext.packageName,
      PackageManager.GET_SIGNING_CERTIFICATES,
    )
    val installedSigners = installed.signingInfo?.apkContentsSigners
      ?.map { it.toCharsString() }
      ?.toSet()
      .orEmpty()
    val archiveSigners = archive.signingInfo?.apkContentsSigners
      ?.map { it.toCharsString() }
      ?.toSet()
      .orEmpty()
    // An empty signer set on the installed app fails verification even if the package's set is
    // also empty.
    return installedSigners.isNotEmpty() && installedSigners == archiveSigners
  }

  @Suppress("DEPRECATION")
  private fun archiveInfo(manager: PackageManager, path: String): PackageInfo? = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
      manager.getPackageArchiveInfo(
        path,
        PackageManager.PackageInfoFlags.of(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES.toLong()
          } else {
            0L
          },
        ),
      )
    }

    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
      manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)
    }

    else -> manager.getPackageArchiveInfo(path, 0)
  }

  private fun emit(received: Long, total: Long) {
    // Without an active React instance there is no JavaScript side, so the event is dropped.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(
        EVENT,
        Arguments.createMap().apply {
          // Sizes are sent as doubles because JavaScript numbers are doubles.
          putDouble("received", received.toDouble())
          putDouble("total", total.toDouble())
        },
      )
  }

  companion object {
    const val NAME = "AppUpdateInstaller"
    const val EVENT = "AppUpdateDownload"
    private const val DIRECTORY = "app-update"
    /**
     * Held in the companion, so cleanup and downloads from every instance run one after another on
     * this thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
  }
}
