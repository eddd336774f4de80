/*
 * A React Native module that downloads bearer-authenticated audio from one fixed HTTPS host into
 * an app cache directory, and hands out and removes scratch files for voice recordings.
 * fetchAuthenticated and clear both run on a single-thread executor, so downloads and cache wipes
 * never overlap. Cached files are named by the SHA-256 of the request URL, so a repeated URL
 * resolves from disk without opening a connection. Each download is written to its own .tmp file
 * and renamed into place only after it is complete. The recording methods run on the calling
 * thread and act only inside the word-recording-drafts directory.
 */
package com.elnolor.mobile

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

@ReactModule(name = SecureMediaCacheModule.NAME)
class SecureMediaCacheModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * One worker thread runs queued tasks in submission order, so two fetches of the same URL
     * cannot write the same final file at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun getName(): String = NAME

    @ReactMethod
    fun fetchAuthenticated(url: String?, bearerToken: String?, promise: Promise) {
        executor.execute {
            var temporaryFile: File? = null
            var connection: HttpsURLConnection? = null
            try {
                val source = strictAPIURI(url)
                val token = bearerToken?.trim().orEmpty()
                require(token.isNotEmpty()) { "The bearer token is required" }

                val directory = cacheDirectory()
                // The key is the hex SHA-256 of the whole URI, query included, so each distinct
                // audioRevision value gets its own cache entry.
                val hash = sha256(source.toASCIIString())
                // Any non-empty file named hash plus a dot counts as a hit, whatever its
                // extension; in-progress .tmp files are skipped.
                directory.listFiles()?.firstOrNull {
                    it.isFile && it.name.startsWith("$hash.") && !it.name.endsWith(".tmp") &&
                        it.length() > 0
                }?.let {
                    promise.resolve(it.toURI().toString())
                    return@execute
                }

                val httpsConnection = source.toURL().openConnection() as? HttpsURLConnection
                    ?: throw IllegalArgumentException("Only HTTPS media URLs are allowed")
                connection = httpsConnection
                // Redirects are not followed, so a 3xx response stays on the checked host and is
                // rejected below.
                httpsConnection.instanceFollowRedirects = false
                httpsConnection.requestMethod = "GET"
                httpsConnection.connectTimeout = 15_000
                httpsConnection.readTimeout = 30_000
                httpsConnection.useCaches = false
                httpsConnection.setRequestProperty("Authorization", "Bearer $token")
                httpsConnection.setRequestProperty("X-Client-Security-Version", "3")
                httpsConnection.setRequestProperty("Accept", "audio/*, application/octet-stream")

                val status = httpsConnection.responseCode
                if (status !in 200..299) {
                    if (status in 300..399) {
                        throw SecurityException("Authenticated media redirects are not allowed")
                    }
                    throw IllegalStateException("Authenticated media returned status $status")
                }
                // When the URL carries audioRevision, the response header must match it exactly; a
                // missing header reads as null and fails the check.
                val expectedRevision = queryParameter(source, "audioRevision")
                if (expectedRevision != null &&
                    httpsConnection.getHeaderField("X-ElnoLor-Audio-Revision") != expectedRevision
                ) {
                    throw SecurityException("Authenticated media audio revision mismatch")
                }
                // contentLengthLong is -1 when the length is unknown, which passes this check; the
                // running byte count in the copy loop still enforces the limit.
                val declaredLength = httpsConnection.contentLengthLong
                if (declaredLength > MAX_MEDIA_BYTES) {
                    throw IllegalStateException("Authenticated media exceeds the size limit")
                }

                val extension = mediaExtension(source.path, httpsConnection.contentType)
                val finalFile = File(directory, "$hash.$extension")
                // The nanoTime suffix gives each attempt a separate temp name, and the .tmp ending
                // keeps it out of the cache-hit check above.
                val partialFile = File(directory, "$hash.${System.nanoTime()}.tmp")
                // Set before any bytes are written, so the catch block deletes a partial download
                // on any later failure.
                temporaryFile = partialFile
                var bytesCopied = 0L
                httpsConnection.inputStream.use { input ->
                    FileOutputStream(partialFile).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val bytesRead = input.read(buffer)
                            if (bytesRead < 0) break
                            bytesCopied += bytesRead
                            if (bytesCopied > MAX_MEDIA_BYTES) {
                                throw IllegalStateException("Authenticated media exceeds the size limit")
                            }
                            output.write(buffer, 0, bytesRead)
                        }
                        // Flushes the data to storage before the rename, so the committed name
                        // points at complete content.
                        output.fd.sync()
                    }
                }
                // An empty body is treated as a failure; renameTo reports failure by returning
                // false rather than throwing.
                if (partialFile.length() <= 0L || !partialFile.renameTo(finalFile)) {
                    throw IllegalStateException("Unable to commit authenticated media cache")
                }
                promise.resolve(finalFile.toURI().toString())
            } catch (error: Exception) {
                temporaryFile?.delete()
                promise.reject("E_SECURE_MEDIA_FETCH", "Authenticated media download failed", error)
            } finally {
                connection?.disconnect()
            }
        }
    }

    @ReactMethod
    fun clear(promise: Promise) {
        executor.execute {
            try {
                // Only top-level files of the media cache are deleted; the first failed delete
                // stops the loop and rejects, leaving the remaining files.
                File(reactContext.cacheDir, "word-recording-drafts").deleteRecursively()
                cacheDirectory().listFiles()?.forEach { file ->
                    if (file.isFile && !file.delete()) {
                        throw IllegalStateException("Unable to clear authenticated media cache")
                    }
                }
                promise.resolve(null)
            } catch (error: Exception) {
                promise.reject(
                    "E_SECURE_MEDIA_CLEAR",
                    "Unable to clear authenticated media cache",
                    error
                )
            }
        }
    }

    @ReactMethod
    fun createRecordingFile(promise: Promise) {
        // This runs on the bridge thread rather than on the executor, so it can run while a fetch
        // or clear is in progress.
        try {
            val directory = File(reactContext.cacheDir, "word-recording-drafts").apply {
                mkdirs()
            }
            // Prunes drafts last modified more than 86,400,000 ms (24 hours) ago; failed deletes
            // are ignored.
            directory.listFiles()
                ?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
                ?.forEach { it.delete() }
            // createTempFile inserts a generated part between "take-" and ".m4a" and resolves a
            // plain absolute path, not a file URI.
            promise.resolve(File.createTempFile("take-", ".m4a", directory).absolutePath)
        } catch (error: Exception) {
            promise.reject("E_RECORDING_FILE", error)
        }
    }

    @ReactMethod
    fun removeRecordingFile(raw: String, promise: Promise) {
        try {
            // Both paths are canonicalized, so ".." segments resolve before the comparison; for
            // example, drafts/../x.m4a resolves outside the directory and require throws.
            val directory = File(reactContext.cacheDir, "word-recording-drafts").canonicalFile
            val target = File(raw.removePrefix("file://")).canonicalFile
            require(target.parentFile == directory)
            // The delete result is ignored, so the promise resolves even if the file was already
            // gone.
            target.delete()
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_RECORDING_FILE", error)
        }
    }

    override fun invalidate() {
        // shutdownNow interrupts a running task and discards queued tasks that have not started,
        // so those tasks never run.
        executor.shutdownNow()
        super.invalidate()
    }

    /**
     * Called on every fetch and clear, so the directory is recreated if something removed it.
     */
    private fun cacheDirectory(): File {
        val directory = File(reactContext.cacheDir, "authenticated-media-v2")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Unable to create authenticated media cache")
        }
        return directory
    }

    /**
     * Names and values are compared raw and returned still percent-encoded; "audioRevision=7&x=1"
     * yields "7", while "audioRevision=" or a bare "audioRevision" yields null.
     */
    private fun queryParameter(uri: URI, name: String): String? {
        val query = uri.rawQuery ?: return null
        // Only the first parameter with a matching name is considered
        val part = query.split('&').firstOrNull { it.substringBefore('=') == name } ?: return null
        return part.substringAfter('=', "").takeIf { it.isNotEmpty() }
    }

    /**
     * Accepts only https on API_HOST with no port or port 443, no user info, no fragment and no
     * trailing dot on the host; for example, port 8443 is rejected. Backslashes are refused before
     * parsing, and a URI without an authority has a null host.
     */
    private fun strictAPIURI(rawURL: String?): URI {
        val value = rawURL?.trim().orEmpty()
        require(value.isNotEmpty() && !value.contains('\\')) { "The media URL is invalid" }
        val uri = URI(value)
        val host = uri.host ?: throw IllegalArgumentException("The media URL host is invalid")
        if (
            !uri.scheme.equals("https", ignoreCase = true) ||
            !host.equals(API_HOST, ignoreCase = true) ||
            uri.port != -1 && uri.port != 443 ||
            uri.rawUserInfo != null ||
            uri.fragment != null ||
            host.endsWith(".")
        ) {
            throw SecurityException("The authenticated media origin is not trusted")
        }
        return uri
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes "ff"
     * and the result is 64 characters long.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * An allowed path extension takes precedence: "/a/track.MP3" gives "mp3". With no such
     * extension, the content type minus its parameters decides: "audio/mp4; codecs=x" gives "m4a",
     * and anything unmatched gives "bin".
     */
    private fun mediaExtension(path: String?, contentType: String?): String {
        val pathExtension = path?.substringAfterLast('/', "")
            ?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it in setOf("mp3", "m4a", "aac", "wav", "ogg", "flac") }
        if (pathExtension != null) return pathExtension
        return when (contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)) {
            "audio/mpeg" -> "mp3"
            "audio/mp4", "audio/x-m4a" -> "m4a"
            "audio/aac" -> "aac"
            "audio/wav", "audio/x-wav" -> "wav"
            "audio/ogg" -> "ogg"
            "audio/flac" -> "flac"
            else -> "bin"
        }
    }

    companion object {
        const val NAME = "SecureMediaCache"
        /**
         * 64 MiB, or 67,108,864 bytes, checked against both the declared length and the bytes
         * actually copied.
         */
        private const val MAX_MEDIA_BYTES = 64L * 1024L * 1024L
        private const val API_HOST = "api.example"
    }
}
