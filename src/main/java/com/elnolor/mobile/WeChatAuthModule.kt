/*
 * Starts a WeChat login from React Native and passes the pending promise to
 * WeChatAuthState.INSTANCE. authorize checks the app id, state and scope, registers the SDK and
 * checks that WeChat is installed, then offers the promise to begin before sending a SendAuth.Req.
 * Host resume and pause are forwarded to the state object, and destroy or invalidate rejects
 * through it.
 */
package com.elnolor.mobile

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

@ReactModule(name = WeChatAuthModule.NAME)
class WeChatAuthModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf("configured" to "YOUR_WECHAT_APP_ID".isNotBlank())

  override fun invalidate() {
    reactContext.removeLifecycleEventListener(this)
    // Called here so a pending authorization is settled when the module is torn down.
    onHostDestroy()
    super.invalidate()
  }

  @ReactMethod
  fun authorize(
    appId: String,
    state: String,
    scope: String,
    promise: Promise,
  ) {
    if ("YOUR_WECHAT_APP_ID".isBlank()) {
      promise.reject("E_WECHAT_NOT_CONFIGURED", "当前应用尚未配置微信 AppID")
      return
    }
    // The caller's appId must match the built-in app id exactly.
    if (appId != "YOUR_WECHAT_APP_ID") {
      promise.reject("E_WECHAT_APP_MISMATCH", "微信 AppID 与后端配置不一致")
      return
    }
    // Only the snsapi_userinfo scope and a non-blank state are accepted.
    if (state.isBlank() || scope != "snsapi_userinfo") {
      promise.reject("E_WECHAT_INVALID_REQUEST", "微信授权参数不完整")
      return
    }

    val api = WXAPIFactory.createWXAPI(reactContext, appId, true)
    if (!api.registerApp(appId)) {
      promise.reject("E_WECHAT_REGISTER", "微信 SDK 注册失败")
      return
    }
    if (!api.isWXAppInstalled) {
      promise.reject("E_WECHAT_NOT_INSTALLED", "请先安装微信")
      return
    }

    // A false result from begin is reported as an authorization already in progress; after a true
    // result the promise is held by the state object.
    if (!WeChatAuthState.INSTANCE.begin(promise, state)) {
      promise.reject("E_WECHAT_IN_PROGRESS", "已有微信授权正在进行")
      return
    }

    val request = SendAuth.Req().apply {
      this.scope = scope
      this.state = state
    }

    // Once begin has taken the promise, a failed send is reported through the state object's
    // reject; a successful send leaves the promise pending here.
    if (!api.sendReq(request)) {
      WeChatAuthState.INSTANCE.reject("E_WECHAT_LAUNCH", "无法拉起微信授权")
    }
  }

  override fun onHostResume() = WeChatAuthState.INSTANCE.onAppResumed()

  override fun onHostPause() = WeChatAuthState.INSTANCE.onAppPaused()

  override fun onHostDestroy() {
    WeChatAuthState.INSTANCE.reject("E_WECHAT_INTERRUPTED", "微信登录已中断，请重新登录")
  }

  companion object {
    const val NAME = "WeChatAuth"
  }
}
