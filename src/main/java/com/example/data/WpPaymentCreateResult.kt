/*
 * Outcome of creating a payment, with order identifiers, payment URL and optional error.
 */
package com.example.data

data class WpPaymentCreateResult(
    val success: Boolean,
    val orderId: String,
    val paymentUrl: String,
    val wcOrderId: Long? = null,
    val authority: String? = null,
    val errorMessage: String? = null
)
