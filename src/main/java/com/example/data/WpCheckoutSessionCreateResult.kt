/*
 * Outcome of creating a checkout session, with its URL, expiry and optional error.
 */
package com.example.data

data class WpCheckoutSessionCreateResult(
    val success: Boolean,
    val checkoutUrl: String?,
    val expiresIn: Int,
    val errorMessage: String? = null,
    val checkoutCode: String? = null
)
