/*
 * Serves kanji stroke outlines from a bundled binary asset to React Native. Both bridge methods
 * run on one single-thread executor and call loadCatalog, which reads and parses the asset once
 * and caches the result. getCoverage reports the number of index entries. getStrokes looks up the
 * glyph's first code point by binary search and decodes its payload into stroke arrays of path
 * commands, with coordinates scaled by the grid size. A missing asset gives 0 or an empty array,
 * and any other exception rejects the promise with E_KANJI_STROKES.
 */
package com.elnolor.mobile

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@ReactModule(name = KanjiStrokeCatalogModule.NAME)
class KanjiStrokeCatalogModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "KanjiStrokeCatalog"
    private const val ASSET_NAME = "japanese-strokes-v1.bin"
    private const val HEADER_SIZE = 128
    private const val INDEX_ENTRY_SIZE = 12
  }

  /**
   * One worker thread runs all catalog work in order, so calls never parse or decode at the same
   * time. invalidate stops it with shutdownNow.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Volatile makes a catalog cached by the worker visible to later reads.
   */
  @Volatile
  private var catalog: StrokeCatalog? = null

  override fun getName(): String = NAME

  override fun invalidate() {
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun getCoverage(promise: Promise) {
    executor.execute {
      try {
        promise.resolve(loadCatalog().getEntryCount())
      } catch (e: FileNotFoundException) {
        // Without the bundled asset there is no coverage.
        promise.resolve(0)
      } catch (error: Exception) {
        promise.reject("E_KANJI_STROKES", error.message, error)
      }
    }
  }

  @ReactMethod
  fun getStrokes(glyph: String, promise: Promise) {
    executor.execute {
      try {
        // An empty glyph yields -1 and an empty array. A surrogate pair gives one full code point,
        // and only the first character counts, so "日本" looks up 日.
        val codePoint = glyph.codePoints().findFirst().orElse(-1)
        if (codePoint < 0) {
          promise.resolve(Arguments.createArray())
        } else {
          promise.resolve(loadCatalog().findStrokes(codePoint))
        }
      } catch (e: FileNotFoundException) {
        promise.resolve(Arguments.createArray())
      } catch (error: Exception) {
        promise.reject("E_KANJI_STROKES", error.message, error)
      }
    }
  }

  @Synchronized
  @Throws(IOException::class)
  private fun loadCatalog(): StrokeCatalog {
    // A failed load caches nothing, so the next call reads the asset again.
    catalog?.let { return it }
    val bytes = reactContext.assets.open(ASSET_NAME).use { input ->
      input.readBytes()
    }
    return StrokeCatalog(bytes).also { catalog = it }
  }

  private class StrokeCatalog(private val data: ByteArray) {
    private val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    private val entryCount: Int
    private val indexOffset: Int
    private val gridWidth: Double
    private val gridHeight: Double

    /**
     * Header fields are little-endian ints at fixed offsets: version at 8, header size at 12,
     * entry count at 16, index offset at 20, entry size at 24, total byte size at 32, and grid
     * width and height at 36 and 40.
     */
    init {
      require(data.size >= HEADER_SIZE) { "Kanji stroke catalog header is truncated" }
      require(String(data, 0, 8, Charsets.US_ASCII) == "WWJSTK01") {
        "Unsupported Kanji stroke catalog magic"
      }
      require(buffer.getInt(8) == 1) { "Unsupported Kanji stroke catalog version" }
      require(buffer.getInt(12) == HEADER_SIZE) { "Unexpected Kanji stroke header size" }
      entryCount = buffer.getInt(16)
      indexOffset = buffer.getInt(20)
      require(buffer.getInt(24) == INDEX_ENTRY_SIZE) { "Unexpected Kanji stroke index size" }
      require(buffer.getInt(32) == data.size) { "Kanji stroke catalog size mismatch" }
      gridWidth = buffer.getInt(36).toDouble()
      gridHeight = buffer.getInt(40).toDouble()
      require(entryCount > 0 && gridWidth > 0 && gridHeight > 0) {
        "Invalid Kanji stroke metadata"
      }
    }

    fun getEntryCount(): Int = entryCount

    // Binary search over the index entries, sorted by code point.
    fun findStrokes(codePoint: Int): WritableArray {
      var low = 0
      // Each 12-byte index entry holds a code point, a payload offset and a payload length.
      // Entries must be sorted by code point, so mid 3 reads from indexOffset + 36.
      var high = entryCount - 1
      while (low <= high) {
        // An unsigned shift keeps the midpoint non-negative even if low + high overflows.
        val mid = (low + high) ushr 1
        val entryOffset = indexOffset + mid * INDEX_ENTRY_SIZE
        val currentCodePoint = buffer.getInt(entryOffset)
        when {
          currentCodePoint < codePoint -> low = mid + 1
          currentCodePoint > codePoint -> high = mid - 1
          else -> return decodeStrokes(
            offset = buffer.getInt(entryOffset + 4),
            length = buffer.getInt(entryOffset + 8)
          )
        }
      }
      return Arguments.createArray()
    }

    private fun decodeStrokes(offset: Int, length: Int): WritableArray {
      // A length of at least 2 guarantees that the stroke count can be read.
      require(offset >= 0 && length >= 2 && offset + length <= data.size) {
        "Kanji stroke payload is out of bounds"
      }
      // A duplicate gets its own position and limit, which leaves the shared buffer untouched.
      // Byte order must be set again because duplicate does not keep it. Reading past the limit
      // throws, and that rejects the promise.
      val dataBuffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
      dataBuffer.position(offset)
      dataBuffer.limit(offset + length)

      val strokes = Arguments.createArray()
      // Counts are unsigned 16-bit, so 0xFFFF reads as 65535.
      val strokeCount = dataBuffer.short.toInt() and 0xffff

      for (strokeIndex in 0 until strokeCount) {
        val commandCount = dataBuffer.short.toInt() and 0xffff
        val commands = Arguments.createArray()

        for (commandIndex in 0 until commandCount) {
          val opcode = dataBuffer.get().toInt() and 0xff
          // Opcode 0 (move) and 2 (line) carry one x,y pair, and 1 (cubic) carries three pairs.
          // Any other opcode aborts the whole lookup.
          val pointCount = when (opcode) {
            0 -> 2
            1 -> 6
            2 -> 2
            else -> error("Unknown Kanji stroke opcode $opcode")
          }
          val points = Arguments.createArray()
          repeat(pointCount) {
            // Even slots are x values divided by the grid width, and odd slots are y values
            // divided by the grid height. With a 1024 grid, a raw value of 512 becomes 0.5.
            points.pushDouble(dataBuffer.int.toDouble() / if (it % 2 == 0) gridWidth else gridHeight)
          }
          commands.pushMap(Arguments.createMap().apply {
            putString("t", when (opcode) {
              0 -> "m"
              1 -> "c"
              else -> "l"
            })
            putArray("p", points)
          })
        }

        strokes.pushMap(Arguments.createMap().apply {
          putArray("commands", commands)
        })
      }

      // The payload must be used up exactly, and leftover bytes mean the entry's length is wrong.
      require(!dataBuffer.hasRemaining()) { "Kanji stroke payload length mismatch" }
      return strokes
    }
  }
}
