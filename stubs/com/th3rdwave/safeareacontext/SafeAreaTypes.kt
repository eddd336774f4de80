// Stand-in for the safe-area library's own types that SafeAreaEventEmitter uses.
package com.th3rdwave.safeareacontext

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

data class EdgeInsets(val top: Float, val right: Float, val bottom: Float, val left: Float)

data class Rect(val x: Float, val y: Float, val width: Float, val height: Float)

internal object SurfaceIds {
  /**
   * Always -1 here, while the library looks up the real surface id of the context.
   */
  fun surfaceId(context: ReactContext): Int = -1
}

internal class SafeAreaChangeEvent(surfaceId: Int, viewTag: Int, private val insets: EdgeInsets, private val frame: Rect) :
  Event<SafeAreaChangeEvent>(surfaceId, viewTag) {
  override fun getEventName() = "topInsetsChange"

  /**
   * Values go out in raw pixels, while the library converts insets and frame to
   * density-independent points before sending them.
   */
  override fun getEventData(): WritableMap = Arguments.createMap().apply {
    putMap("insets", Arguments.createMap().apply {
      putDouble("top", insets.top.toDouble()); putDouble("right", insets.right.toDouble())
      putDouble("bottom", insets.bottom.toDouble()); putDouble("left", insets.left.toDouble())
    })
    putMap("frame", Arguments.createMap().apply {
      putDouble("x", frame.x.toDouble()); putDouble("y", frame.y.toDouble())
      putDouble("width", frame.width.toDouble()); putDouble("height", frame.height.toDouble())
    })
  }
}

/** The view tells the emitter whenever its insets or frame change, as the library's view does. */
class SafeAreaView(context: Context) : FrameLayout(context) {
  private var insets: EdgeInsets? = null
  private var frame: Rect? = null

  fun update(newInsets: EdgeInsets, newFrame: Rect) {
    if (newInsets == insets && newFrame == frame) return
    insets = newInsets
    frame = newFrame
    SafeAreaEventEmitter.emitEvent(this, newInsets, newFrame)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    val root = rootWindowInsets
    val system = root?.getInsets(android.view.WindowInsets.Type.systemBars())
    update(
      EdgeInsets((system?.top ?: 0).toFloat(), (system?.right ?: 0).toFloat(), (system?.bottom ?: 0).toFloat(), (system?.left ?: 0).toFloat()),
      Rect(left.toFloat(), top.toFloat(), (right - left).toFloat(), (bottom - top).toFloat()),
    )
  }
}
