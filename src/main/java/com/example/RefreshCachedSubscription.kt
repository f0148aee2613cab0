package com.example

import android.content.Context
import com.example.data.SubscriptionManager
import com.example.data.UserSessionManager

/**
 * Re-fetches subscription status for the cached user, bypassing the cache.
 */
internal suspend fun refreshCachedSubscription(
    sessionManager: UserSessionManager?,
    context: Context
) {
    // A null session manager yields a null id, which still goes to refreshSubscription.
    val uid = sessionManager?.getCachedSupabaseUserId()
    SubscriptionManager
        .getInstance(context)
        .refreshSubscription(uid, true)
}
