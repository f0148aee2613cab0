/*
 * Collects payment deep-link events and sets the screen flags so that the subscription-plans view
 * shows while the settings and profile views are hidden.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.util.PaymentDeepLinkEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PaymentDeepLinkCollector(
    private val subscriptionPlansActive: MutableState<Boolean>,
    private val settingsActive: MutableState<Boolean>,
    private val profileActive: MutableState<Boolean>
) : FlowCollector<PaymentDeepLinkEvent> {
    override suspend fun emit(value: PaymentDeepLinkEvent) {
        // Events with a blank order id leave all three flags unchanged.
        if (value.orderId.isNotBlank()) {
            subscriptionPlansActive.value = true
            settingsActive.value = false
            profileActive.value = false
        }
    }
}
