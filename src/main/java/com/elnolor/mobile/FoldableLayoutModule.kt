/*
 * Reports to JavaScript whether the app window should be treated as foldable, combining a
 * hinge-angle sensor check made once at construction with fold features from Jetpack
 * WindowManager. While the host activity is resumed, a coroutine collects window layout info and
 * passes each result to update. update stores the value and emits an event only when the value
 * changes. JavaScript can also read the last value through a promise. Pause and destroy stop
 * observation, and invalidate cancels the whole scope.
 */
package com.elnolor.mobile

import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

@ReactModule(name = FoldableLayoutModule.NAME)
class FoldableLayoutModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  companion object {
    const val NAME = "FoldableLayout"
    const val EVENT = "elnolorFoldableWindowChanged"
  }

  /**
   * The SupervisorJob keeps one failed child from cancelling the scope, and collection runs on the
   * main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private val hasHingeSensor = context.getSystemService(SensorManager::class.java)
    ?.getSensorList(Sensor.TYPE_HINGE_ANGLE)
    ?.isNotEmpty() == true
  /**
   * This starts at the sensor result, so getIsFoldableWindow has an answer before any layout info
   * arrives.
   */
  @Volatile private var isFoldableWindow = hasHingeSensor
  private var observer: Job? = null

  init {
    context.addLifecycleEventListener(this)
  }

  override fun getName() = NAME

  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    scope.cancel()
    super.invalidate()
  }

  /**
   * These no-op methods accept the listener bookkeeping calls that a JavaScript event emitter
   * makes.
   */
  @ReactMethod fun addListener(eventName: String) = Unit

  @ReactMethod fun removeListeners(count: Double) = Unit

  @ReactMethod
  fun getIsFoldableWindow(promise: Promise) {
    promise.resolve(isFoldableWindow)
  }

  override fun onHostResume() {
    // Cancelling first means repeated resumes never leave two collectors running.
    observer?.cancel()
    // Without a current activity, nothing is observed until the next resume.
    val activity = context.currentActivity ?: return
    observer = scope.launch {
      WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
        .catch { error ->
          Log.w("FoldableLayout", "Window fold observation unavailable", error)
          // If the flow fails, the value falls back to the sensor check alone.
          update(hasHingeSensor)
        }.collect { info ->
          val hasFold = info.displayFeatures.any { it is FoldingFeature }
          Log.d("FoldableLayout", "Display fold present: $hasFold; hinge sensor present: $hasHingeSensor")
          // The result is true if either source reports a fold, so a hinge sensor alone forces
          // true.
          update(hasFold || hasHingeSensor)
        }
    }
  }

  override fun onHostPause() {
    observer?.cancel()
    observer = null
  }

  override fun onHostDestroy() = onHostPause()

  private fun update(foldable: Boolean) {
    // Skipping unchanged values gives JavaScript one event per transition rather than one per
    // layout emission.
    if (isFoldableWindow == foldable) return
    isFoldableWindow = foldable
    // The value is stored even when no React instance is active, so a later promise call still
    // sees it.
    if (context.hasActiveReactInstance()) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT, foldable)
    }
  }
}
