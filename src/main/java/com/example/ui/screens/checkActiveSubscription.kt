/*
 * Runs a subscription check for the active user, with the flag set to true.
 */
package com.example.ui.screens

import com.example.data.SubscriptionManager

private suspend fun checkActiveSubscription(manager: SubscriptionManager, activeUserId: String) {
    manager.checkSubscription(activeUserId, true)
}
