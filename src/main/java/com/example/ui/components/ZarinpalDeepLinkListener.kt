/*
 * Handles payment deep-link events that carry an order ID. It passes the event's order ID, along
 * with its own stored service, user, plan, step state and plan ID, to verifyOrderWithServer. It
 * then marks the latest event in PaymentDeepLinkManager as consumed.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionPlanDto
import com.example.data.VakilinoWordpressPaymentService
import com.example.util.PaymentDeepLinkEvent
import com.example.util.PaymentDeepLinkManager
import kotlinx.coroutines.CoroutineScope

// Handles Zarinpal payment deep link events
internal class ZarinpalDeepLinkListener(
    private val scope: CoroutineScope,
    private val wpPaymentService: VakilinoWordpressPaymentService,
    private val effectiveCleanUserId: String,
    private val subscriptionManager: SubscriptionManager,
    private val plan: SubscriptionPlanDto,
    private val step: MutableState<PaymentDialogStep>,
    private val wpPlanId: String
) {
    operator fun invoke(event: PaymentDeepLinkEvent) {
        // An event with a blank orderId does nothing and is not consumed.
        if (event.orderId.isNotBlank()) {
            verifyOrderWithServer(
                scope,
                wpPaymentService,
                effectiveCleanUserId,
                subscriptionManager,
                plan,
                step,
                wpPlanId,
                event.orderId
            )
            // Runs only after verifyOrderWithServer has returned, so the same event is not handled
            // again.
            PaymentDeepLinkManager.consumeLatestEvent()
        }
    }
}
