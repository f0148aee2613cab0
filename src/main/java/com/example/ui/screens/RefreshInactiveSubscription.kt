package com.example.ui.screens

import com.example.data.SubscriptionManager
import com.example.data.SubscriptionStatus

// Subscription refresh that forces only when local status is not already Active.
suspend fun refreshInactiveSubscription(
    subscriptionManager: SubscriptionManager,
    currentUserId: String
) {
    // Only an Active status skips the forced refresh; any other status forces one.
    val forceRefresh = subscriptionManager.subscriptionStatus.value !is SubscriptionStatus.Active
    subscriptionManager.refreshSubscription(currentUserId, forceRefresh)
}
