/*
 * Passes both token callbacks unchanged to handleResult with the attempt's generation, where the
 * result code is parsed and stale attempts are dropped.
 */
package com.elnolor.mobile

import com.mobile.auth.gatewayauth.TokenResultListener

internal class TokenResultForwarder(
    private val module: OneClickAuthModule,
    private val gen: Int,
) : TokenResultListener {
    override fun onTokenSuccess(token: String?) {
        module.handleResult(token, gen)
    }

    override fun onTokenFailed(error: String?) {
        module.handleResult(error, gen)
    }
}
