package com.example

import android.content.Context
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionStatus
import com.example.data.VakilinoWordpressPaymentService
import kotlinx.coroutines.delay

/**
 * Refreshes the subscription; if it is not active yet, waits and refreshes once more
 * using the payment service's current user id, falling back to the target id.
 */
internal suspend fun refreshSubscriptionUntilActive(context: Context, targetUuid: String) {
    val manager = SubscriptionManager.getInstance(context)
    val firstStatus = manager.refreshSubscription(targetUuid, true)
    if (firstStatus is SubscriptionStatus.Active) return
    // One retry only, after 2500 ms; its result is not checked.
    delay(2500)
    // An exception or a null id falls back to targetUuid.
    val actualUuid = runCatching { VakilinoWordpressPaymentService.getInstance(context).getCurrentUserId() }
        .getOrNull() ?: targetUuid
    manager.refreshSubscription(actualUuid, true)
}
