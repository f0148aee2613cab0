/*
 * Turns incoming payment-result deep links into PaymentDeepLinkEvent values and publishes them on
 * a shared flow. handleIntent takes the intent's data URI and passes it to handleUri. handleUri
 * checks the scheme and host without regard to case, reads order_id, status and ref_id, and emits
 * only when order_id is non-blank. The flow replays the latest event to new collectors until
 * consumeLatestEvent clears the replay cache.
 */
package com.example.util

import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Singleton Manager for Payment Deep Links (vakilino://payment-result).
 */
object PaymentDeepLinkManager {
    private const val TAG = "PaymentDeepLinkManager"
    private const val SCHEME = "vakilino"
    private const val HOST = "payment-result"

    /**
     * A replay of 1 lets a collector that subscribes after the link arrives still receive it, and
     * the extra buffer lets tryEmit succeed without suspending while collectors lag.
     */
    private val _events = MutableSharedFlow<PaymentDeepLinkEvent>(replay = 1, extraBufferCapacity = 4)
    val events: SharedFlow<PaymentDeepLinkEvent> = _events.asSharedFlow()

    /**
     * Extracts the data URI from the intent and hands it to [handleUri].
     */
    @JvmStatic
    fun handleIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        return handleUri(uri)
    }

    /**
     * Parses the payment result URI and emits an event when it carries a non-blank order id.
     */
    @JvmStatic
    fun handleUri(uri: Uri?): Boolean {
        if (uri == null) return false
        return try {
            if (uri.scheme.equals(SCHEME, ignoreCase = true) &&
                uri.host.equals(HOST, ignoreCase = true)
            ) {
                // Absent parameters become empty strings, except ref_id, which stays null.
                val orderId = uri.getQueryParameter("order_id")?.trim() ?: ""
                val status = uri.getQueryParameter("status")?.trim() ?: ""
                val refId = uri.getQueryParameter("ref_id")?.trim()

                Log.d(TAG, "Payment Deep Link received: orderId=$orderId, status=$status, refId=$refId")

                if (orderId.isNotBlank()) {
                    _events.tryEmit(
                        PaymentDeepLinkEvent(
                            orderId = orderId,
                            statusHint = status,
                            refId = refId
                        )
                    )
                    return true
                }
            }
            false
        } catch (e: Throwable) {
            Log.w(TAG, "Error handling deep link URI: ${e.message}")
            false
        }
    }

    @JvmStatic
    fun consumeLatestEvent() {
        _events.resetReplayCache()
    }
}
