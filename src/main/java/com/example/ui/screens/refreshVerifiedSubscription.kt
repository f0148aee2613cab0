/*
 * Refreshes the verified user's subscription through the manager, with the flag set to true.
 */
package com.example.ui.screens

import com.example.data.SubscriptionManager

internal suspend fun refreshVerifiedSubscription(manager: SubscriptionManager, verifiedUid: String) {
    manager.refreshSubscription(verifiedUid, true)
}
