/*
 * Collects payment deep-link events and writes them into shared Compose state that opens the
 * payment dialog for that order.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.util.PaymentDeepLinkEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PaymentDeepLinkCollector(
    private val showCheckoutWebView: MutableState<Boolean>,
    private val activePaymentOrderId: MutableState<String?>,
    private val showPaymentDialog: MutableState<Boolean>
) : FlowCollector<PaymentDeepLinkEvent> {
    override suspend fun emit(event: PaymentDeepLinkEvent) {
        // Skips blank order ids, and any event that arrives while the checkout web view is open.
        if (event.orderId.isNotBlank() && !showCheckoutWebView.value) {
            activePaymentOrderId.value = event.orderId
            showPaymentDialog.value = true
        }
    }
}
