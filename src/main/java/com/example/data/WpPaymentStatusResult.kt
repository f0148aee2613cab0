/*
 * Holds the outcome of one payment status check: order, plan, amount and subscription state. The
 * store order id, reference, subscription end and error message may be null and default to null
 * when omitted.
 */
package com.example.data

data class WpPaymentStatusResult(
    val success: Boolean,
    val orderId: String,
    val paymentStatus: String,
    val planId: String,
    val planTitle: String,
    val amount: Long,
    val wcOrderId: Long? = null,
    val refId: String? = null,
    val subscriptionActive: Boolean,
    val subscriptionEnd: String? = null,
    val errorMessage: String? = null
)
