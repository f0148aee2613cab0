/*
 * Rebuilds the checkout session and points the WebView at the result. It first tries to refresh
 * the access token, then requests a checkout session with a time limit. If that fails, it falls
 * back to an authenticated subscribe URL. The Compose states it receives are shared with the
 * caller: isRetryingSession is set to true only for the duration of the network steps. When no
 * WebView exists yet, webViewEpoch is incremented in place of loading a URL.
 */
package com.example.ui.components

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.VakilinoWordpressPaymentService
import kotlinx.coroutines.withTimeoutOrNull

// Re-creates the checkout session with a refreshed access token and reloads the checkout page
internal class CheckoutSessionReinitializer(
    private val wpPaymentService: VakilinoWordpressPaymentService,
    private val verifiedUserId: String,
    private val isRetryingSession: MutableState<Boolean>,
    private val currentAccessToken: MutableState<String>,
    private val activeSessionWarning: MutableState<String?>,
    private val webViewInstance: MutableState<WebView?>,
    private val webViewEpoch: MutableIntState
) {
    suspend operator fun invoke() {
        isRetryingSession.value = true
        // A null refresh result falls back to the current token, so validToken can still be blank
        // here.
        val validToken = wpPaymentService.getFreshSupabaseAccessToken(currentAccessToken.value)
            ?: currentAccessToken.value
        if (!validToken.isNullOrBlank()) {
            currentAccessToken.value = validToken
        }
        // After 6500 ms this gives null, and a null result takes the same fallback path as a
        // failed Result.
        val sessionResult = withTimeoutOrNull(6500L) {
            wpPaymentService.createCheckoutSession(validToken)
        }
        isRetryingSession.value = false
        if (sessionResult != null && sessionResult.isSuccess) {
            val checkoutResult = sessionResult.getOrNull()
            if (!checkoutResult?.checkoutUrl.isNullOrBlank()) {
                activeSessionWarning.value = null
                // Load fresh checkout URL directly into the WebView instance
                val webView = webViewInstance.value
                if (webView != null) {
                    // The !! relies on the check above, which has already shown checkoutUrl to be
                    // non-null and non-blank.
                    webView.loadUrl(checkoutResult!!.checkoutUrl)
                } else {
                    // No WebView yet: bump the epoch instead
                    webViewEpoch.intValue += 1
                }
                return
            }
        }
        // Reached on timeout, on failure, or on a success whose checkoutUrl is blank.
        val finalUrl = buildAuthenticatedSubscribeUrl(
            VAKILINO_SUBSCRIBE_URL,
            validToken,
            verifiedUserId
        )
        // A warning is set only when the token is blank: the failure's message, or the fixed text
        // when there is no exception, for example after a timeout.
        activeSessionWarning.value = if (validToken.isNullOrBlank()) {
            sessionResult?.exceptionOrNull()?.message ?: "خطا در ایجاد نشست خرید امن."
        } else {
            null
        }
        // Load composed subscribe URL
        val webView = webViewInstance.value
        if (webView != null) {
            webView.loadUrl(finalUrl)
        } else {
            webViewEpoch.intValue += 1
        }
    }
}
