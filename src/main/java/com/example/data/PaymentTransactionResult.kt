/*
 * Carries a payment outcome; its string fields default to empty, and bank name and error default
 * to null.
 */
package com.example.data

data class PaymentTransactionResult(
    val success: Boolean,
    val refId: String = "",
    val rrn: String = "",
    val trackingCode: String = "",
    val cardMask: String = "",
    val bankName: String? = null,
    val dateJalali: String = "",
    val errorMessage: String? = null
)
