/*
 * Sends safe-area changes for a SafeAreaView to React Native as SafeAreaChangeEvent objects
 * through the event dispatcher registered for that view's tag.
 */
package com.th3rdwave.safeareacontext

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper

internal object SafeAreaEventEmitter {
  fun emitEvent(
    view: SafeAreaView,
    insets: EdgeInsets,
    frame: Rect,
  ) {
    dispatchEvent(view, insets, frame)
  }

  private fun dispatchEvent(
    view: SafeAreaView,
    insets: EdgeInsets,
    frame: Rect,
  ) {
    // The cast throws if the view was created with a context that is not a ReactContext.
    val context = view.context as ReactContext
    val viewId = view.id
    val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, viewId)
    // When no dispatcher is found for the tag, the event is silently dropped.
    dispatcher?.dispatchEvent(
      SafeAreaChangeEvent(
        SurfaceIds.surfaceId(context),
        viewId,
        insets,
        frame,
      ),
    )
  }
}
