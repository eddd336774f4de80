/*
 * Exposes a React Native module that measures Thai text drawn with a bundled font in three ways:
 * as raster boxes per character, as vector outlines grouped by character, or as a list of word
 * segments. Each bridge call is queued on one worker thread and settles its promise with either
 * the result or a coded rejection. The raster path draws the whole string into a bitmap, then
 * redraws each Thai scalar alone in the context of the full run and scans for inked pixels. The
 * outline path flattens the glyph outlines of ever longer prefixes into polygons and tracks which
 * contours persist, so each contour is credited to the scalar whose addition first produced it.
 * The executor and the lazily loaded typeface are the only state shared across calls.
 */
package com.elnolor.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.icu.text.BreakIterator
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@ReactModule(name = ThaiTextShapingModule.NAME)
class ThaiTextShapingModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * One worker thread runs requests one at a time in arrival order, keeping shaping work off the
   * bridge thread.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * The font is loaded from the app assets on first use, which happens on the worker thread inside
   * the first layout request; later calls reuse it.
   */
  private val writingTypeface by lazy {
    Typeface.createFromAsset(reactApplicationContext.assets, "fonts/IBMPlexSansThaiLooped-Regular.ttf")
  }

  override fun getName() = NAME

  override fun invalidate() {
    // Stops the worker when the module is torn down, interrupting any running request and
    // discarding queued ones.
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun getComponentLayout(text: String, promise: Promise) {
    executor.execute {
      try {
        promise.resolve(shape(text))
      } catch (error: Exception) {
        promise.reject("E_THAI_TEXT_SHAPING", error.message, error)
      }
    }
  }

  @ReactMethod
  fun getWritingLayout(text: String, promise: Promise) {
    executor.execute {
      try {
        promise.resolve(writingLayout(text))
      } catch (error: Exception) {
        promise.reject("E_THAI_WRITING_LAYOUT", error.message, error)
      }
    }
  }

  @ReactMethod
  fun segmentWords(text: String, promise: Promise) {
    executor.execute {
      try {
        val words = Arguments.createArray()
        // Thai puts no spaces between words, so boundaries come from the ICU word break rules for
        // the Thai locale.
        val iterator = BreakIterator.getWordInstance(Locale.forLanguageTag("th-TH"))
        iterator.setText(text)

        var start = iterator.first()
        var end = iterator.next()
        // Each consecutive pair of boundaries is one segment; empty text yields no pair and
        // resolves an empty array.
        while (end != BreakIterator.DONE) {
          val word = text.substring(start, end)
          // Segments with no Thai scalar, such as spaces, punctuation or Latin words, are dropped;
          // Thai digits count as Thai and are kept.
          if (word.codePoints().anyMatch(::isThaiWritingScalar)) {
            words.pushString(word)
          }
          start = end
          end = iterator.next()
        }

        promise.resolve(words)
      } catch (error: Exception) {
        promise.reject("E_THAI_WORD_SEGMENTATION", error.message, error)
      }
    }
  }

  private fun shape(text: String): WritableArray {
    val components = Arguments.createArray()
    if (text.isBlank()) return components

    val paint = shapingPaint()
    val advance = paint.getRunAdvance(text, 0, text.length, 0, text.length, false, text.length)
    // Leaves SHAPING_SIZE of margin on each side because drawing starts at x = SHAPING_SIZE; an
    // advance of 1000 gives ceil(1480) = 1480 px, short text stays at the 720 px minimum, and long
    // text is capped at 8192.
    val sourceWidth = max(BASE_BITMAP_WIDTH, ceil(advance + SHAPING_SIZE * 2).toInt())
      .coerceAtMost(MAX_BITMAP_DIMENSION)
    val bitmap = Bitmap.createBitmap(
      sourceWidth,
      BASE_BITMAP_HEIGHT.coerceAtMost(MAX_BITMAP_DIMENSION),
      Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(bitmap)
    // fontMetrics.top is negative, so the baseline sits SHAPING_SIZE plus the font's top extent
    // below the upper edge, leaving room above the tallest marks.
    val baseline = SHAPING_SIZE - paint.fontMetrics.top
    // The inked box of the whole string fixes the frame that every per-scalar box is measured
    // against.
    val wholeBounds = rasterBounds(bitmap, canvas, paint, text, 0, text.length, 0, text.length, SHAPING_SIZE, baseline)

    // If nothing is inked, for example when the text has only non-drawing characters, the result
    // is an empty array.
    if (wholeBounds == null) {
      bitmap.recycle()
      return components
    }

    // Pads each edge by 6% of the longer ink side; a 1000 by 300 ink box gets 60 px of padding and
    // a 1120 by 420 frame.
    val padding = max(wholeBounds.width(), wholeBounds.height()) * SHAPE_PADDING
    val sourceX = wholeBounds.left - padding
    val sourceY = wholeBounds.top - padding
    val sourceBoxWidth = wholeBounds.width() + padding * 2
    val sourceBoxHeight = wholeBounds.height() + padding * 2

    var index = 0
    // Steps by code point so that a surrogate pair is read as one scalar, while sourceUTF16Index
    // still reports the UTF-16 position.
    while (index < text.length) {
      val scalar = Character.codePointAt(text, index)
      val next = index + Character.charCount(scalar)
      if (isThaiWritingScalar(scalar)) {
        // Draw only this scalar, positioned as it sits inside the whole shaped run.
        val x = SHAPING_SIZE + paint.getRunAdvance(text, 0, text.length, 0, text.length, false, index)
        // The whole text is passed as shaping context, so glyph choice and mark placement match
        // the full run even though only [index, next) is drawn.
        val bounds = rasterBounds(bitmap, canvas, paint, text, index, next, 0, text.length, x, baseline)
        // A scalar that leaves no ink inside the bitmap gets no entry.
        if (bounds != null) {
          components.pushMap(
            Arguments.createMap().apply {
              putString("char", String(Character.toChars(scalar)))
              putInt("sourceUTF16Index", index)
              // Coordinates are fractions of the padded frame; with the frame above, a box
              // starting at sourceX + 112 gives x = 0.1.
              putDouble("x", ((bounds.left - sourceX) / sourceBoxWidth).toDouble())
              putDouble("y", ((bounds.top - sourceY) / sourceBoxHeight).toDouble())
              putDouble("w", (bounds.width() / sourceBoxWidth).toDouble())
              putDouble("h", (bounds.height() / sourceBoxHeight).toDouble())
            },
          )
        }
      }
      index = next
    }

    bitmap.recycle()
    return components
  }

  private fun shapingPaint() = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
    color = Color.BLACK
    textSize = SHAPING_SIZE
    typeface = writingTypeface
    isSubpixelText = true
  }

  /**
   * Returns null, which resolves the promise to null, for blank text or for text that yields no
   * outline.
   */
  private fun writingLayout(text: String): WritableMap? {
    if (text.isBlank()) return null

    val paint = shapingPaint()
    // Placing the baseline at minus the font top puts the highest ascent at y = 0; exact placement
    // is unimportant because points are later shifted to the padded origin.
    val baseline = -paint.fontMetrics.top
    var previousContours = emptyList<Contour>()
    var previousOwners = IntArray(0)
    var index = 0
    // Outline growing prefixes of the text and carry each contour's owning scalar forward.
    while (index < text.length) {
      val next = index + Character.charCount(Character.codePointAt(text, index))
      val path = Path()
      // Each pass reshapes the whole prefix, so cost grows with the square of the length, but
      // glyphs that change with later context end up in their final form.
      paint.getTextPath(text, 0, next, 0f, baseline, path)
      val contours = flattenContours(path)
      // For "กา", the first pass credits the contour of ก to index 0; the second pass matches that
      // contour again and credits the new contour to index 1.
      previousOwners = carryOwners(previousContours, previousOwners, contours, index)
      previousContours = contours
      index = next
    }
    val contours = previousContours
    if (contours.isEmpty()) return null

    var left = Float.MAX_VALUE
    var top = Float.MAX_VALUE
    var right = -Float.MAX_VALUE
    var bottom = -Float.MAX_VALUE
    contours.forEach { contour ->
      left = min(left, contour.bounds.left)
      top = min(top, contour.bounds.top)
      right = max(right, contour.bounds.right)
      bottom = max(bottom, contour.bounds.bottom)
    }

    val rawWidth = right - left
    val rawHeight = bottom - top
    val padding = max(rawWidth, rawHeight) * SHAPE_PADDING
    val originX = left - padding
    val originY = top - padding

    val outlineArray = Arguments.createArray()
    contours.forEach { contour ->
      val flat = Arguments.createArray()
      // Points are flat x, y pairs, so they are read two at a time and shifted so that the padded
      // frame starts at 0, 0.
      for (pointIndex in contour.points.indices step 2) {
        flat.pushDouble(roundTenth(contour.points[pointIndex] - originX))
        flat.pushDouble(roundTenth(contour.points[pointIndex + 1] - originY))
      }
      outlineArray.pushArray(flat)
    }

    val components = Arguments.createArray()
    index = 0
    while (index < text.length) {
      val scalar = Character.codePointAt(text, index)
      // Contours owned by this scalar's UTF-16 index; a scalar whose contours were all matched to
      // earlier ones gets no component.
      val indexes = contours.indices.filter { previousOwners[it] == index }
      if (isThaiWritingScalar(scalar) && indexes.isNotEmpty()) {
        val bounds = RectF(contours[indexes.first()].bounds)
        val contourIndexes = Arguments.createArray()
        var area = 0f
        var contourLength = 0f
        indexes.forEach { contourIndex ->
          contourIndexes.pushInt(contourIndex)
          bounds.union(contours[contourIndex].bounds)
          // Areas are signed and holes wind opposite to their outer contour, so adding a hole's
          // area subtracts it.
          area += contours[contourIndex].area
          contourLength += contours[contourIndex].length
        }
        components.pushMap(
          Arguments.createMap().apply {
            putString("char", String(Character.toChars(scalar)))
            putInt("sourceUTF16Index", index)
            putDouble("x", roundTenth(bounds.left - originX))
            putDouble("y", roundTenth(bounds.top - originY))
            putDouble("w", roundTenth(bounds.width()))
            putDouble("h", roundTenth(bounds.height()))
            // For a thin stroke of width w and length s, area is about w·s and perimeter about 2s,
            // so 2·area/perimeter approximates w; a 100 by 10 rectangle gives 2000/220 ≈ 9.1.
            putDouble("strokeWidth", roundTenth(if (contourLength > 0) 2f * abs(area) / contourLength else 0f))
            putArray("contours", contourIndexes)
          },
        )
      }
      index += Character.charCount(scalar)
    }

    return Arguments.createMap().apply {
      putDouble("width", roundTenth(rawWidth + padding * 2))
      putDouble("height", roundTenth(rawHeight + padding * 2))
      putDouble("fontSize", SHAPING_SIZE.toDouble())
      putArray("contours", outlineArray)
      putArray("components", components)
    }
  }

  /**
   * Turns flat x, y pairs into a closed polygon with bounds, perimeter and signed area, and adds
   * nothing if fewer than three vertices remain.
   */
  private fun addContour(contours: MutableList<Contour>, input: List<Float>) {
    var pointCount = input.size
    // A closing point equal to the first is dropped because the loop below already closes the
    // polygon by wrapping to index 0.
    if (pointCount >= 4 && input[0] == input[pointCount - 2] && input[1] == input[pointCount - 1]) {
      pointCount -= 2
    }
    if (pointCount < 6) return

    val points = FloatArray(pointCount) { input[it] }
    val bounds = RectF(points[0], points[1], points[0], points[1])
    var length = 0f
    var signedArea = 0f
    var index = 0
    while (index < pointCount) {
      val next = (index + 2) % pointCount
      bounds.union(points[index], points[index + 1])
      length += hypot(
        (points[next] - points[index]).toDouble(),
        (points[next + 1] - points[index + 1]).toDouble(),
      ).toFloat()
      // Shoelace term; for (0,0),(10,0),(10,10),(0,10) the area sums to 100 and the length to 40.
      // The sign follows the winding, which holeParents uses to tell holes from outer contours.
      signedArea += (points[index] * points[next + 1] - points[next] * points[index + 1]) / 2f
      index += 2
    }
    contours += Contour(points, bounds, length, signedArea)
  }

  private fun flattenContours(path: Path): List<Contour> {
    val contours = mutableListOf<Contour>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // approximate() yields (fraction, x, y) triples; a repeated fraction with a new point starts a new contour.
      val values = path.approximate(OUTLINE_TOLERANCE)
      val current = mutableListOf<Float>()
      var previousType: Float? = null
      var index = 0
      while (index + 2 < values.size) {
        val type = values[index]
        val x = values[index + 1]
        val y = values[index + 2]
        index += 3
        // A repeated fraction with a different point begins a new contour, while the same point
        // again is a duplicate and is skipped.
        if (type == previousType && current.size >= 2) {
          if (x != current[current.size - 2] || y != current[current.size - 1]) {
            addContour(contours, current)
            current.clear()
          } else {
            continue
          }
        }
        current += x
        current += y
        previousType = type
      }
      // Flushes the last contour; addContour ignores input that is empty or too short.
      addContour(contours, current)
      return contours
    }

    // Before API 26 the outline is sampled instead, and forceClosed makes each contour's length
    // include its closing edge.
    val measure = PathMeasure(path, true)
    val position = FloatArray(2)
    do {
      val length = measure.length
      if (length > 0) {
        // Takes about one sample every 1.5 units and at least 8, so a contour of length 30 gets 20
        // samples and one of length 6 gets 8. The last sample stops short of the full length so
        // the start point is not repeated.
        val segments = max(8, ceil(length / 1.5f).toInt())
        val points = mutableListOf<Float>()
        for (index in 0 until segments) {
          measure.getPosTan(length * index / segments, position, null)
          points += position[0]
          points += position[1]
        }
        addContour(contours, points)
      }
    } while (measure.nextContour())
    return contours
  }

  private fun carryOwners(
    previousContours: List<Contour>,
    previousOwners: IntArray,
    contours: List<Contour>,
    cluster: Int,
  ): IntArray {
    val owners = IntArray(contours.size) { -1 }
    val previousHoles = holeParents(previousContours)
    val holes = holeParents(contours)
    val matchedPrevious = BooleanArray(previousContours.size)

    // Pairs unmatched outer contours, nearest first, that pass the given similarity test.
    fun matchOuters(matches: (Contour, Contour) -> Boolean) {
      val candidates = mutableListOf<Triple<Float, Int, Int>>()
      previousContours.indices.forEach { previousIndex ->
        val previous = previousContours[previousIndex]
        // Only outer contours are paired here; holes take their parent's owner at the end.
        if (!matchedPrevious[previousIndex] && previousHoles[previousIndex] == -1) {
          contours.indices.forEach { index ->
            val candidate = contours[index]
            if (owners[index] == -1 && holes[index] == -1) {
              val distance = previous.distanceTo(candidate)
              // Box centers more than 120 units apart, half the 240 px text size, are never
              // paired.
              if (distance <= 120f && matches(previous, candidate)) {
                candidates += Triple(distance, previousIndex, index)
              }
            }
          }
        }
      }
      // Sorting by distance and then taking pairs greedily puts each contour in at most one pair,
      // and closer pairs win.
      candidates.sortBy { it.first }
      candidates.forEach { (_, previousIndex, index) ->
        if (!matchedPrevious[previousIndex] && owners[index] == -1) {
          matchedPrevious[previousIndex] = true
          owners[index] = previousOwners[previousIndex]
        }
      }
    }

    // The three passes run from strict to loose, so a contour that barely changed is claimed
    // before a looser test can hand it to a neighbour.
    matchOuters { previous, candidate -> previous.matchesSize(candidate) }
    matchOuters { previous, candidate -> previous.isRoughlySame(candidate) }
    // Last resort: the bounding boxes must overlap by at least half their union, and the area
    // ratio must stay within 0.6 to 1.67; an area going from 1000 to 700 gives 0.7 and passes.
    matchOuters { previous, candidate ->
      val scale = abs(candidate.area) / max(1f, abs(previous.area))
      previous.overlapRatio(candidate) >= 0.50f && scale in 0.60f..1.67f
    }
    // Outer contours still unmatched are new with this scalar.
    contours.indices.forEach { index ->
      if (owners[index] == -1 && holes[index] == -1) owners[index] = cluster
    }
    holes.forEachIndexed { index, parent -> if (parent != -1) owners[index] = owners[parent] }
    return owners
  }

  // For each contour, the smallest larger contour of opposite winding that contains it, or -1.
  private fun holeParents(contours: List<Contour>): IntArray = IntArray(contours.size) { index ->
    val contour = contours[index]
    // Containment is tested with the contour's first vertex only, and a zero area counts as the
    // negative winding.
    contours.indices.filter { candidate ->
      candidate != index &&
        abs(contours[candidate].area) > abs(contour.area) &&
        (contours[candidate].area > 0f) != (contour.area > 0f) &&
        contours[candidate].containsPoint(contour.points[0], contour.points[1])
    }.minByOrNull { abs(contours[it].area) } ?: -1
  }

  private fun rasterBounds(
    bitmap: Bitmap,
    canvas: Canvas,
    paint: Paint,
    text: String,
    start: Int,
    end: Int,
    contextStart: Int,
    contextEnd: Int,
    x: Float,
    baseline: Float,
  ): Rect? {
    // The same bitmap is reused for every call within one shape run, so it is cleared first.
    bitmap.eraseColor(Color.TRANSPARENT)
    canvas.drawTextRun(
      text,
      start,
      end,
      contextStart,
      contextEnd,
      x,
      baseline,
      false,
      paint,
    )

    // Reads the whole bitmap on each call; at 1480 by 768 that is about 1.1 million pixels per
    // scalar.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

    var left = bitmap.width
    var top = bitmap.height
    var right = -1
    var bottom = -1

    for (y in 0 until bitmap.height) {
      val row = y * bitmap.width
      for (pixelX in 0 until bitmap.width) {
        // Any non-zero alpha counts as ink, including faint antialiased edges.
        if (Color.alpha(pixels[row + pixelX]) == 0) continue
        left = min(left, pixelX)
        top = min(top, y)
        right = max(right, pixelX)
        bottom = max(bottom, y)
      }
    }

    return if (right >= left && bottom >= top) {
      // Rect right and bottom are exclusive, hence the +1.
      Rect(left, top, right + 1, bottom + 1)
    } else {
      null
    }
  }

  /**
   * Accepts three ranges of the Unicode Thai block; spaces, Latin letters and other scripts fall
   * outside them.
   */
  private fun isThaiWritingScalar(codePoint: Int): Boolean {
    return codePoint in 0x0e01..0x0e3a ||
      codePoint in 0x0e40..0x0e4e ||
      codePoint in 0x0e50..0x0e59
  }

  /**
   * 12.345 becomes 123.45, rounds to 123 and returns 12.3.
   */
  private fun roundTenth(value: Float): Double = (value * 10f).roundToInt() / 10.0

  private class Contour(val points: FloatArray, val bounds: RectF, val length: Float, val area: Float) {
    // Even-odd ray casting test.
    fun containsPoint(x: Float, y: Float): Boolean {
      var inside = false
      var index = 0
      while (index < points.size) {
        val next = (index + 2) % points.size
        // Counts an edge only when it straddles y, which also keeps the division's denominator
        // non-zero; each crossing to the right of x flips the result.
        if ((points[index + 1] > y) != (points[next + 1] > y) &&
          x < points[index] + (y - points[index + 1]) * (points[next] - points[index]) / (points[next + 1] - points[index + 1])
        ) {
          inside = !inside
        }
        index += 2
      }
      return inside
    }

    /**
     * Measures the distance between bounding-box centers, not between the outlines themselves.
     */
    fun distanceTo(other: Contour): Float = hypot(
      (bounds.centerX() - other.bounds.centerX()).toDouble(),
      (bounds.centerY() - other.bounds.centerY()).toDouble(),
    ).toFloat()

    /**
     * Intersection over union of the bounding boxes; disjoint boxes give 0.
     */
    fun overlapRatio(other: Contour): Float {
      val intersection = RectF()
      if (!intersection.setIntersect(bounds, other.bounds)) return 0f
      val intersectionArea = intersection.width() * intersection.height()
      val unionArea = bounds.width() * bounds.height() + other.bounds.width() * other.bounds.height() - intersectionArea
      return if (unionArea > 0f) intersectionArea / unionArea else 0f
    }

    /**
     * Widths and heights must be within 0.75, and perimeters within 1% or 1.5, whichever is
     * larger; a contour of length 400 allows 4.
     */
    fun matchesSize(other: Contour): Boolean = abs(bounds.width() - other.bounds.width()) <= 0.75f &&
      abs(bounds.height() - other.bounds.height()) <= 0.75f &&
      abs(length - other.length) <= max(1.5f, length * 0.01f)

    fun isRoughlySame(other: Contour): Boolean {
      // Values must be within 15% of the larger one; 100 and 86 differ by 14 and pass.
      fun similar(first: Float, second: Float) = abs(first - second) <= max(first, second) * 0.15f
      return similar(bounds.width(), other.bounds.width()) &&
        similar(bounds.height(), other.bounds.height()) &&
        similar(length, other.length)
    }
  }

  companion object {
    const val NAME = "ThaiTextShaping"
    /**
     * Text size in pixels, which also serves as the margin around the raster run.
     */
    private const val SHAPING_SIZE = 240f
    private const val BASE_BITMAP_WIDTH = 720
    private const val BASE_BITMAP_HEIGHT = 768
    private const val MAX_BITMAP_DIMENSION = 8192
    private const val SHAPE_PADDING = 0.06f
    /**
     * Maximum error passed to Path.approximate when flattening curves.
     */
    private const val OUTLINE_TOLERANCE = 0.35f
  }
}
