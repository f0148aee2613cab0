package com.example

import android.content.Context
import com.example.data.SubscriptionManager
import com.example.data.UserSessionManager

/**
 * Clears the user's session AND their cached subscription tier.
 */
internal suspend fun clearSessionAndCacheAgain(
    sessionManager: UserSessionManager?,
    context: Context
) {
    // With a null session manager, the subscription cache is still cleared.
    sessionManager?.clearSession()
    SubscriptionManager.getInstance(context).clearCache(true)
}
