package com.elnolor.mobile

import android.app.Activity
import android.graphics.Rect
import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The phone's window manager. For androidx.window (Robolectric has no window extensions): every
 * activity's layout shows a vertical fold down the middle while the phone is open, half opened or
 * flat, and none while it is folded shut on its outer screen. For the window: the system bars
 * around it, told to the window as its insets.
 */
object PhoneWindow {
  private val layout = MutableStateFlow(WindowLayoutInfo(emptyList()))

  private class Hinge(private val area: Rect, override val state: FoldingFeature.State) : FoldingFeature {
    override val bounds = area
    override val isSeparating = state == FoldingFeature.State.HALF_OPENED
    override val occlusionType = FoldingFeature.OcclusionType.NONE
    override val orientation = FoldingFeature.Orientation.VERTICAL
  }

  @JvmStatic
  fun install() {
    layout.value = WindowLayoutInfo(emptyList())
    WindowInfoTracker.overrideDecorator(object : WindowInfoTrackerDecorator {
      override fun decorate(tracker: WindowInfoTracker) = object : WindowInfoTracker {
        override fun windowLayoutInfo(activity: Activity) = layout
      }
    })
  }

  /** The phone's posture: "half" (half opened), "flat" (fully opened) or "closed" (on its outer screen). */
  @JvmStatic
  fun fold(posture: String, width: Int, height: Int) {
    val state = when (posture) {
      "half" -> FoldingFeature.State.HALF_OPENED
      "flat" -> FoldingFeature.State.FLAT
      else -> null
    }
    layout.value = WindowLayoutInfo(listOfNotNull(state?.let { Hinge(Rect(width / 2, 0, width / 2, height), it) }))
  }

  /** The status bar at the top and navigation bars on the other sides, in pixels, as the window's insets. */
  @JvmStatic
  fun systemBars(activity: Activity, top: Int, right: Int, bottom: Int, left: Int) {
    val decor = activity.window.decorView
    val width = decor.width
    val height = decor.height
    val state = InsetsState()
    state.setDisplayFrame(Rect(0, 0, width, height))
    val navigation = WindowInsets.Type.navigationBars()
    listOf(
      Triple(WindowInsets.Type.statusBars(), 0, Rect(0, 0, width, top)),
      Triple(navigation, 1, Rect(width - right, 0, width, height)),
      Triple(navigation, 2, Rect(0, height - bottom, width, height)),
      Triple(navigation, 3, Rect(0, 0, left, height)),
    ).forEach { (type, index, frame) ->
      state.getOrCreateSource(InsetsSource.createId(null, index, type), type).setFrame(frame).setVisible(true)
    }
    decor.viewRootImpl.insetsController.onStateChanged(state)
  }
}
