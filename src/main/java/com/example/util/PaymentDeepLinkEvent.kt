package com.example.util

/**
 * Holds extracted payment deep link event data.
 */
data class PaymentDeepLinkEvent(
    val orderId: String,
    val statusHint: String,
    val refId: String? = null
)
