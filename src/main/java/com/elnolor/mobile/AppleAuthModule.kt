/*
 * Starts a Sign in with Apple flow by opening the Apple authorize URL in a browser and tracks the
 * app's lifecycle to detect when the user gives up. The pending promise is held in AppleAuthState,
 * which authorize calls first and the lifecycle callbacks later reject. onHostPause marks that the
 * app left while a request was pending. The next onHostResume then schedules a delayed
 * cancellation, and destroying the host or invalidating the module cancels at once.
 */
package com.elnolor.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = AppleAuthModule.NAME)
class AppleAuthModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  private val main = Handler(Looper.getMainLooper())
  /**
   * Set only by onHostPause while a request is pending and cleared on the next resume, so each
   * trip away schedules at most one delayed cancellation.
   */
  private var leftForBrowser = false

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  override fun getConstants(): Map<String, Any> =
    mapOf("applicationId" to "com.elnolor.korean")

  @ReactMethod
  fun authorize(url: String, state: String, promise: Promise) {
    val activity = reactContext.currentActivity

    // Requests go only to the Apple authorize endpoint, need a non-blank state and need a
    // foreground activity.
    if (!url.startsWith(AUTHORIZE_PREFIX) || state.isBlank() || activity == null) {
      promise.reject("E_APPLE_INVALID_REQUEST", "Apple 授权参数无效，请重试")
      return
    }

    // If AppleAuthState refuses to begin, this promise is rejected and any earlier request stays
    // as it was.
    if (!AppleAuthState.INSTANCE.begin(promise, state)) {
      promise.reject("E_APPLE_IN_PROGRESS", "已有 Apple 授权正在进行")
      return
    }

    leftForBrowser = false
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

      intent.putExtras(
        Bundle().apply {
          // In the Custom Tabs protocol, a session extra, even a null one, asks a supporting
          // browser to open the URL as a custom tab.
          putBinder(EXTRA_CUSTOM_TABS_SESSION, null)
        },
      )

      activity.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      AppleAuthState.INSTANCE.reject(
        "E_APPLE_NO_BROWSER",
        "未找到可用的浏览器，无法打开 Apple 登录",
      )
    }
  }

  override fun invalidate() {
    reactContext.removeLifecycleEventListener(this)
    // Cancels any pending request before the module goes away, so its promise is not left
    // unsettled.
    onHostDestroy()
    super.invalidate()
  }

  override fun onHostResume() {
    if (!leftForBrowser) return
    leftForBrowser = false

    // Returning from the browser without a result counts as cancellation after a short delay.
    main.postDelayed({
      // Runs 900 ms after the resume, which gives a result arriving during that time a chance to
      // reach AppleAuthState first.
      AppleAuthState.INSTANCE.reject("E_APPLE_CANCELLED", "已取消 Apple 登录")
    }, CLOSED_WITHOUT_RESULT_DELAY_MS)
  }

  override fun onHostPause() {
    if (AppleAuthState.INSTANCE.isPending()) {
      leftForBrowser = true
    }
  }

  override fun onHostDestroy() {
    AppleAuthState.INSTANCE.reject("E_APPLE_CANCELLED", "已取消 Apple 登录")
  }

  companion object {
    const val NAME = "AppleAuth"
    private const val AUTHORIZE_PREFIX = "https://appleid.apple.com/auth/authorize?"
    private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
    private const val CLOSED_WITHOUT_RESULT_DELAY_MS = 900L
  }
}
