/*
 * Bridges a one-click phone-number login SDK to React Native, settling one promise per attempt.
 * authorize runs an environment check, then a login-page prefetch, then a token request, with
 * results arriving through the forwarder classes. Entry points post to the main handler, and a
 * generation counter tags each attempt so that callbacks from older attempts are dropped. finish
 * ends an attempt, tears down the SDK page and stores a settlement closure. That closure runs at
 * once, or after the host resumes if the page was visible. Lifecycle events can cancel or release
 * it.
 */
package com.elnolor.mobile

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.json.JSONObject

class OneClickAuthModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
    override fun getName() = "OneClickAuth"

    init {
        // Registration makes onHostResume and onHostDestroy fire; invalidate removes it again.
        context.addLifecycleEventListener(this)
    }

    // The SDK info is empty in this build, so one-click login reports itself as not configured.
    override fun getConstants(): Map<String, Any> =
        mapOf("configured" to ("".isNotBlank() && supportsSDKABI()))

    private var helper: PhoneNumberAuthHelper? = null
    /**
     * Non-null while an attempt is in progress; only finish clears it.
     */
    private var pending: Promise? = null
    /**
     * Bumped when an attempt starts and again in finish, so any callback carrying an older value
     * is ignored.
     */
    private var generation = 0
    private var initialized = false
    private var authorizationDrawn = false
    private var authorizationVisible = false
    /**
     * Stays true until the environment check passes; a token that arrives before then is treated
     * as a failure.
     */
    private var awaitingEnvironment = false
    private var presentedEventSent = false
    private var timeout: Runnable? = null
    /**
     * Holds the deferred resolve or reject of the last finished attempt; while it is set,
     * authorize reports busy.
     */
    private var settlement: ((Boolean) -> Unit)? = null
    /**
     * Set after finish by cancel or host destroy, so a settlement that is still deferred rejects
     * as cancelled.
     */
    private var settlementCancelled = false
    internal val main = Handler(Looper.getMainLooper())

    @ReactMethod
    fun authorize(allowed: Boolean, appearance: ReadableMap, promise: Promise) {
        main.post {
            // A new attempt is refused until the previous promise has actually been settled, not
            // only finished.
            if (pending != null || settlement != null) {
                promise.reject("ONE_CLICK_BUSY", "本机号码登录正在进行中")
                return@post
            }
            val activity = context.currentActivity
            if (!allowed ||
                "".isBlank() ||
                !supportsSDKABI() ||
                activity == null ||
                activity.isFinishing ||
                activity.isDestroyed
            ) {
                promise.reject("ONE_CLICK_UNAVAILABLE", "本机号码登录暂不可用，请使用短信登录")
                return@post
            }

            pending = promise
            // For example, with generation 3 this attempt is 4, and finish later moves generation
            // to 5.
            val gen = generation + 1
            generation = gen
            authorizationDrawn = false
            presentedEventSent = false
            awaitingEnvironment = true
            val listener = TokenResultForwarder(this, gen)
            try {
                val instance = PhoneNumberAuthHelper.getInstance(this.context.applicationContext, listener)
                helper = instance
                instance.reporter.setLoggerEnable(false)
                // The SDK info is set only once per module instance, even across attempts.
                if (!initialized) {
                    instance.setAuthSDKInfo("")
                    initialized = true
                }
                OneClickAuthPage(activity, appearance).configure(
                    instance,
                    onDrawn = { if (gen == generation && pending != null) {
                        authorizationDrawn = true
                        notifyPresentedWhenDrawn()
                    } },
                    finish = { reason -> finish(gen, reason) },
                )
                // Covers the environment check and prefetch; later stages replace this with their
                // own limits.
                scheduleTimeout(gen, 15_000)
                instance.checkEnvAvailable(2)
            } catch (e: Exception) {
                // Setup failures end the attempt through finish, which passes the generation check
                // because gen was just assigned.
                finish(gen, "ONE_CLICK_UNAVAILABLE")
            } catch (e: LinkageError) {
                finish(gen, "ONE_CLICK_UNAVAILABLE")
            }
        }
    }

    @ReactMethod
    fun cancel() {
        main.post {
            finish(generation, "ONE_CLICK_CANCELLED")
            // If finish settled at once, the rejection already used the cancelled code; if it
            // deferred, this flag makes the later settle reject as cancelled.
            settlementCancelled = true
        }
    }

    internal fun finish(gen: Int, error: String? = null, token: String? = null) {
        // Callers pass the generation they belong to, so a stale timeout or SDK callback becomes a
        // no-op.
        if (gen != generation || pending == null) return
        val promise = pending ?: return
        pending = null
        generation += 1
        timeout?.let(main::removeCallbacks)
        timeout = null
        // Read before the reset, because it decides below whether settling must wait.
        val wasVisible = authorizationVisible
        authorizationVisible = false
        authorizationDrawn = false
        presentedEventSent = false
        settlementCancelled = false

        settlement = { cancelled ->
            when {
                // Cancellation wins over a token that was already received.
                cancelled -> promise.reject("ONE_CLICK_CANCELLED", "已取消本机号码登录")
                token != null -> promise.resolve(token)
                else -> promise.reject(
                    error ?: "ONE_CLICK_UNAVAILABLE",
                    when (error) {
                        "ONE_CLICK_CANCELLED", "ONE_CLICK_SWITCH" -> "已取消本机号码登录"
                        else -> "本机号码登录暂不可用，请使用短信或其他方式登录"
                    },
                )
            }
        }
        try {
            // The listener is detached first so teardown triggers no further results; teardown
            // errors are ignored.
            helper?.setAuthListener(null)
            helper?.hideLoginLoading()
            helper?.quitLoginPage()
            helper?.removeAuthRegisterViewConfig()
        } catch (e: Exception) {
        } catch (e: LinkageError) {
        }
        // A visible page is settled on the next loop turn, and only while resumed; otherwise
        // onHostResume or onHostDestroy settles later.
        if (wasVisible) main.post { if (context.lifecycleState == LifecycleState.RESUMED) settle() }
        else settle()
    }

    internal fun handleResult(result: String?, gen: Int) {
        main.post {
            if (gen != generation || pending == null) return@post
            try {
                // A null result parses as an empty object whose blank code falls to the
                // unavailable branch.
                val json = JSONObject(result ?: "{}")
                Log.i(TAG, "sdk result ${json.optString("code")}")
                when (json.optString("code")) {
                    "600000" -> {
                        val token = json.optString("token")
                        if (token.isBlank() || awaitingEnvironment) finish(gen, "ONE_CLICK_UNAVAILABLE")
                        else finish(gen, token = token)
                    }
                    // Environment check passed: prefetch the login page before showing it.
                    "600024" -> if (awaitingEnvironment) {
                        awaitingEnvironment = false
                        // The prefetch result goes to PreLoginResultForwarder, which on success
                        // calls showAuthorization.
                        helper?.accelerateLoginPage(5_000, PreLoginResultForwarder(this, gen))
                    }
                    "600001" -> {
                        authorizationVisible = true
                        // Visibility alone is not enough; the presented event also waits for the
                        // draw callback.
                        notifyPresentedWhenDrawn()
                    }
                    "700002", "700003", "700004", "700006", "700007", "700008", "700009" -> Unit
                    "700000", "700010", "700011" -> finish(gen, "ONE_CLICK_CANCELLED")
                    "700001" -> finish(gen, "ONE_CLICK_SWITCH")
                    else -> finish(gen, "ONE_CLICK_UNAVAILABLE")
                }
            } catch (e: Exception) {
                // Unparsable results end the attempt as unavailable.
                finish(gen, "ONE_CLICK_UNAVAILABLE")
            } catch (e: LinkageError) {
                finish(gen, "ONE_CLICK_UNAVAILABLE")
            }
        }
    }

    private fun notifyPresentedWhenDrawn() {
        // Visibility and drawing can arrive in either order; the event fires once per attempt,
        // when both are true.
        if (!authorizationVisible || !authorizationDrawn || presentedEventSent) return
        presentedEventSent = true
        // Once the page is shown the limit is raised to five minutes so the user has time to act.
        scheduleTimeout(generation, 5 * 60_000L)
        context.emitDeviceEvent("OneClickAuthPresented", null)
    }

    private fun scheduleTimeout(gen: Int, delay: Long) {
        // Only one timeout exists at a time, and scheduling replaces the previous one. It captures
        // gen, so it does nothing after that attempt ends.
        timeout?.let(main::removeCallbacks)
        timeout = Runnable { finish(gen, "ONE_CLICK_UNAVAILABLE") }.also {
            main.postDelayed(it, delay)
        }
    }

    override fun onHostDestroy() {
        main.post {
            finish(generation, "ONE_CLICK_CANCELLED")
            settlementCancelled = true
            // Settles immediately even if deferred, since no resume will follow.
            settle()
        }
    }

    override fun onHostResume() {
        main.post {
            // Releases a settlement that finish deferred while the page was visible.
            settle()
        }
    }

    override fun onHostPause() = Unit

    private fun settle() {
        val action = settlement ?: return
        // Cleared before invoking, so each settlement runs at most once.
        settlement = null
        action(settlementCancelled)
    }

    override fun invalidate() {
        context.removeLifecycleEventListener(this)
        onHostDestroy()
        super.invalidate()
    }

    internal fun showAuthorization(gen: Int) {
        // Reached after a successful prefetch; the token request needs a live, resumed activity.
        if (gen != generation || pending == null) return
        val activity = context.currentActivity
        if (activity == null || activity.isFinishing || activity.isDestroyed ||
            context.lifecycleState != LifecycleState.RESUMED) {
            finish(gen, "ONE_CLICK_UNAVAILABLE")
            return
        }
        try {
            // Twelve seconds leaves room beyond the five-second SDK token timeout.
            scheduleTimeout(gen, 12_000)
            helper?.getLoginToken(activity, 5_000)
        } catch (e: Exception) {
            finish(gen, "ONE_CLICK_UNAVAILABLE")
        } catch (e: LinkageError) {
            finish(gen, "ONE_CLICK_UNAVAILABLE")
        }
    }

    /**
     * Checks the ABI list matching the process bitness, and is true if any entry is one of the
     * three listed.
     */
    private fun supportsSDKABI(): Boolean = (if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS
    else Build.SUPPORTED_32_BIT_ABIS).any { it == "arm64-v8a" || it == "armeabi-v7a" || it == "x86" }

    companion object { private const val TAG = "OneClickAuth" }
}
