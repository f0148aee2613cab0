package com.example.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** Returns the plans, null on timeout, or Unit if fetching failed. */
internal suspend fun SubscriptionManager.fetchPlansWithTimeout(): Any? {
    return try {
        withTimeoutOrNull(5000L) {
            fetchPlans()
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        Unit
    }
}
