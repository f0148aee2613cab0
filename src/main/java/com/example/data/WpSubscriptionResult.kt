/*
 * Carries one user's subscription state and remaining days; the plan and dates may be null.
 */
package com.example.data

data class WpSubscriptionResult(
    val success: Boolean, val userId: String, val isActive: Boolean,
    val planId: String?, val startDate: String?, val endDate: String?,
    val remainingDays: Long, val errorMessage: String? = null
)
