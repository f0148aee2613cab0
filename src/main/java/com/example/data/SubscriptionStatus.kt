package com.example.data

/** The signed-in user's subscription as SubscriptionManager last decided it. Only Active opens the paid features. */
sealed class SubscriptionStatus {
    /** Not decided yet (before the first check). */
    object Loading : SubscriptionStatus()

    /** No signed-in user. */
    object NotLoggedIn : SubscriptionStatus()

    /** Signed in, no subscription on record. */
    object Inactive : SubscriptionStatus()

    /** The latest subscription on record ended at [endMillis]. */
    data class Expired(val subscription: SubscriptionDto, val endMillis: Long) : SubscriptionStatus()

    /** No source could be read. */
    data class Error(val message: String) : SubscriptionStatus()

    /** An active subscription whose end lies in the future. */
    data class Active(
        val subscription: SubscriptionDto,
        val endMillis: Long,
        val remainingDays: Int,
        val planTitle: String,
        val record: SupabaseUserPurchaseRecord? = null
    ) : SubscriptionStatus()
}
