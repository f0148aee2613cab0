/*
 * Requests a non-forced subscription refresh for the cached user id, running on the caller's
 * dispatcher.
 */
package com.example.ui.screens

import com.example.data.SubscriptionManager
import com.example.data.UserSessionManager

suspend fun refreshSubscriptionOnOpen(
    manager: SubscriptionManager,
    sessionManager: UserSessionManager
) {
    manager.refreshSubscription(sessionManager.getCachedSupabaseUserId(), false)
}
