package com.example.data

// Bale (بله) Payment Gateway
data class BaleInvoiceResult(
    val isSuccess: Boolean,
    val invoiceId: String? = null,
    val invoiceUrl: String? = null,
    val baleSchemeUri: String,
    val fallbackDeepLink: String,
    val errorMessage: String? = null
)
