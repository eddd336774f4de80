/*
 * Relays the SDK's prefetch outcome to the module on the main handler: success moves the tagged
 * attempt on to the token request, failure ends it as unavailable.
 */
package com.elnolor.mobile

import com.mobile.auth.gatewayauth.PreLoginResultListener

internal class PreLoginResultForwarder(
    private val module: OneClickAuthModule,
    private val gen: Int,
) : PreLoginResultListener {
    override fun onTokenSuccess(vendor: String?) {
        module.main.post { module.showAuthorization(gen) }
    }

    override fun onTokenFailed(vendor: String?, error: String?) {
        module.main.post { module.finish(gen, "ONE_CLICK_UNAVAILABLE") }
    }
}
