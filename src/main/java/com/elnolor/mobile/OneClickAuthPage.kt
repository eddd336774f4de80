package com.elnolor.mobile

import android.app.Activity
import com.facebook.react.bridge.ReadableMap
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/**
 * Sets up the number-auth SDK's login page from the JavaScript `appearance` map and reports the
 * page drawn and the page's own exits (back, switch to another login).
 */
internal class OneClickAuthPage(
    private val activity: Activity,
    private val appearance: ReadableMap,
) {
    private fun text(key: String): String? =
        if (appearance.hasKey(key) && !appearance.isNull(key)) appearance.getString(key) else null

    fun configure(helper: PhoneNumberAuthHelper, onDrawn: () -> Unit, finish: (String) -> Unit) {
        helper.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setNavText(text("title"))
                .setLogBtnText(text("loginButton"))
                .setSwitchAccText(text("switchText"))
                .create(),
        )
        helper.setPageDrawnListener { activity.runOnUiThread(onDrawn) }
        helper.setUIClickListener { code, _, _ ->
            when (code) {
                "700000" -> finish("ONE_CLICK_CANCELLED")
                "700001" -> finish("ONE_CLICK_SWITCH")
            }
        }
    }
}
