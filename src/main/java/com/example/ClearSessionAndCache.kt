package com.example

import android.content.Context
import com.example.data.SubscriptionManager
import com.example.data.UserSessionManager

/** Logs them out and wipes their cached subscription tier. */
internal suspend fun clearSessionAndCache(
    sessionManager: UserSessionManager?,
    context: Context
) {
    // With a null session manager, only the subscription cache is cleared.
    sessionManager?.clearSession()
    SubscriptionManager.getInstance(context).clearCache(true)
}
