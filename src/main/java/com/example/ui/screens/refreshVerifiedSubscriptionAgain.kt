/*
 * Makes the same refresh call as refreshVerifiedSubscription for the verified user, but is private
 * to this file.
 */
package com.example.ui.screens

import com.example.data.SubscriptionManager

private suspend fun refreshVerifiedSubscriptionAgain(manager: SubscriptionManager, verifiedUid: String) {
    manager.refreshSubscription(verifiedUid, true)
}
