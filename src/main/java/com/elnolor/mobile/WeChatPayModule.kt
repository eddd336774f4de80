/*
 * Launches WeChat Pay from order parameters sent by the caller and passes the outcome to
 * WeChatPayState.INSTANCE, which takes the promise through begin. pay works in two stages. The
 * first checks the keys, app id and packageValue, checks install and registration, and calls
 * begin, rejecting the promise directly on any failure. The second builds the PayReq, reports
 * failures through the state object's reject and calls scheduleLaunchCheck after a successful
 * send. Host resume and pause are forwarded to the state object, and destroy or invalidate rejects
 * through it.
 */
package com.elnolor.mobile

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

@ReactModule(name = WeChatPayModule.NAME)
class WeChatPayModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context),
  LifecycleEventListener {
  private val configured: Boolean
    get() = "YOUR_WECHAT_APP_ID".isNotBlank()

  override fun getName(): String = NAME

  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf("configured" to configured)

  init {
    context.addLifecycleEventListener(this)
  }

  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    onHostDestroy()
    super.invalidate()
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
    // Resolves true only when configured and WeChat is installed; no registration is attempted.
    promise.resolve(configured && api.isWXAppInstalled)
  }

  @ReactMethod
  fun pay(params: ReadableMap, promise: Promise) {
    if (!configured) {
      promise.reject("E_WECHAT_PAY_CONFIG", "当前渠道未配置微信支付")
      return
    }

    val api = try {
      val requiredKeys = listOf(
        "appId",
        "partnerId",
        "prepayId",
        "packageValue",
        "nonceStr",
        "timeStamp",
        "sign",
      )
      // Each of the seven keys must be present, non-null and a non-blank string; a getString call
      // that throws on a non-string value falls into the catch below.
      if (requiredKeys.any { !params.hasKey(it) || params.isNull(it) || params.getString(it).isNullOrBlank() }) {
        promise.reject("E_WECHAT_PAY_PARAMS", "微信支付参数与当前应用不匹配")
        return
      }
      // packageValue must be exactly "Sign=WXPay" and appId must equal the built-in app id.
      if (
        params.getString("appId") != "YOUR_WECHAT_APP_ID" ||
        params.getString("packageValue") != "Sign=WXPay"
      ) {
        promise.reject("E_WECHAT_PAY_PARAMS", "微信支付参数与当前应用不匹配")
        return
      }
      val wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
      if (!wxApi.isWXAppInstalled) {
        promise.reject("E_WECHAT_NOT_INSTALLED", "请先安装微信")
        return
      }
      if (!wxApi.registerApp("YOUR_WECHAT_APP_ID")) {
        promise.reject("E_WECHAT_PAY_REGISTER", "微信支付注册失败")
        return
      }
      if (!WeChatPayState.INSTANCE.begin(promise)) {
        promise.reject("E_WECHAT_PAY_BUSY", "支付正在进行")
        return
      }
      wxApi
    } catch (_: Exception) {
      promise.reject("E_WECHAT_PAY_PARAMS", "微信支付参数无效")
      return
    }

    try {
      val request = PayReq().apply {
        appId = params.getString("appId")
        partnerId = params.getString("partnerId")
        prepayId = params.getString("prepayId")
        packageValue = params.getString("packageValue")
        nonceStr = params.getString("nonceStr")
        timeStamp = params.getString("timeStamp")
        sign = params.getString("sign")
      }
      // After begin, failures go through WeChatPayState.INSTANCE.reject rather than the promise
      // itself.
      if (!api.sendReq(request)) {
        WeChatPayState.INSTANCE.reject("E_WECHAT_PAY_LAUNCH", "无法打开微信支付")
        return
      }
      // The launch check is scheduled only after sendReq reports success.
      WeChatPayState.INSTANCE.scheduleLaunchCheck()
    } catch (_: Exception) {
      WeChatPayState.INSTANCE.reject("E_WECHAT_PAY_LAUNCH", "无法打开微信支付")
    }
  }

  override fun onHostResume() = WeChatPayState.INSTANCE.onAppResumed()

  override fun onHostPause() = WeChatPayState.INSTANCE.onAppPaused()

  override fun onHostDestroy() {
    // Any payment still held by the state object is rejected when the host is destroyed or the
    // module is invalidated.
    WeChatPayState.INSTANCE.reject("E_WECHAT_PAY_INTERRUPTED", "支付结果待确认")
  }

  companion object {
    const val NAME = "WeChatPay"
  }
}
