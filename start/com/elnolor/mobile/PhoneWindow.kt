package com.elnolor.mobile

import android.app.Activity
import android.graphics.Rect
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowInfoTrackerDecorator
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The phone's window manager for androidx.window (Robolectric has no window extensions): every
 * activity's layout shows a vertical hinge down the middle while the phone is unfolded halfway.
 */
object PhoneWindow {
  private val layout = MutableStateFlow(WindowLayoutInfo(emptyList()))

  private class Hinge(private val area: Rect) : FoldingFeature {
    override val bounds = area
    override val isSeparating = true
    override val occlusionType = FoldingFeature.OcclusionType.NONE
    override val orientation = FoldingFeature.Orientation.VERTICAL
    override val state = FoldingFeature.State.HALF_OPENED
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

  @JvmStatic
  fun fold(halfOpened: Boolean, width: Int, height: Int) {
    layout.value = WindowLayoutInfo(if (halfOpened) listOf(Hinge(Rect(width / 2, 0, width / 2, height))) else emptyList())
  }
}
