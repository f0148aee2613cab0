/*
 * Starts a subscription checkout by updating the caller's Compose state. It first resolves an
 * access token and a user id through fallbacks, and asks the user to sign in if either is missing.
 * It then requests a checkout session. The web view opens on the returned URL if it is on a
 * trusted host; otherwise it opens an authenticated subscribe page. The function must run in a
 * coroutine because it waits on the payment service with timeouts.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.SubscriptionManager
import com.example.data.VakilinoWordpressPaymentService
import com.example.ui.components.VAKILINO_SUBSCRIBE_URL
import com.example.ui.components.buildAuthenticatedSubscribeUrl
import com.example.ui.components.isTrustedVakilinoUrl
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun startSubscriptionCheckout(
    wpPaymentService: VakilinoWordpressPaymentService,
    userId: String,
    isInitiatingCheckout: MutableState<Boolean>,
    checkoutInitError: MutableState<String?>,
    subscriptionManager: SubscriptionManager,
    showAuthRequiredDialog: MutableState<Boolean>,
    activeAccessToken: MutableState<String>,
    activeCheckoutUrl: MutableState<String>,
    showCheckoutWebView: MutableState<Boolean>
) {
    isInitiatingCheckout.value = true
    checkoutInitError.value = null

    // The live token is awaited for at most 4500 ms. On a timeout or a null result, the stored
    // token from getSupabaseAccessToken is used instead.
    val liveToken = withTimeoutOrNull(4500L) { wpPaymentService.getCurrentAccessTokenOrNull() }
    val accessToken = liveToken ?: wpPaymentService.getSupabaseAccessToken()
    // The user id comes from the current session first, then from the token's claims, and last
    // from the caller's userId, which is used only if it passes the UUID check.
    val resolvedUserId = wpPaymentService.getCurrentUserId()
        ?: wpPaymentService.extractUserIdFromJwt(accessToken)
        ?: userId.takeIf { subscriptionManager.isValidUuid(it) }

    // If either value is missing, checkout stops before any session call and the sign-in dialog is
    // shown.
    if (resolvedUserId.isNullOrBlank() || accessToken.isNullOrBlank()) {
        isInitiatingCheckout.value = false
        showAuthRequiredDialog.value = true
        return
    }

    activeAccessToken.value = accessToken

    // A null result means the 6500 ms timeout elapsed, and it falls into the failure branch below.
    val sessionResult = withTimeoutOrNull(6500L) {
        wpPaymentService.createSubscriptionSessionAndRefresh(accessToken)
    }

    isInitiatingCheckout.value = false

    // Subscribe page used whenever no trusted checkout session URL is available
    val mobileBridgeUrl = buildAuthenticatedSubscribeUrl(VAKILINO_SUBSCRIBE_URL, accessToken, resolvedUserId)

    if (sessionResult?.isSuccess == true) {
        val url = sessionResult.getOrThrow().checkoutUrl
        // Only URLs on the site's trusted host are loaded. Any blank or other URL opens the bridge page.
        if (url == null || !isTrustedVakilinoUrl(url)) {
            checkoutInitError.value = null
            activeCheckoutUrl.value = mobileBridgeUrl
            showCheckoutWebView.value = true
        } else {
            checkoutInitError.value = null
            activeCheckoutUrl.value = url
            showCheckoutWebView.value = true
        }
    } else {
        // A timeout yields an empty message, so it takes the bridge-page path. Only messages
        // containing one of the two fixed fragments show the sign-in dialog.
        val errorMessage = sessionResult?.exceptionOrNull()?.message ?: ""
        if (errorMessage.contains("نشست کاربری") || errorMessage.contains("وارد حساب")) {
            showAuthRequiredDialog.value = true
        } else {
            checkoutInitError.value = null
            activeCheckoutUrl.value = mobileBridgeUrl
            showCheckoutWebView.value = true
        }
    }
}
