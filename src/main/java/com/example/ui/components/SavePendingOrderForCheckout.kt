/*
 * Records a pending checkout order by putting its id into shared Compose state first, then having
 * the payment service persist it with the plan and user ids.
 */
package com.example.ui.components

import android.util.Log

import androidx.compose.runtime.MutableState

import com.example.data.VakilinoWordpressPaymentService

suspend fun savePendingOrderForCheckout(
    orderId: String,
    wpPaymentService: VakilinoWordpressPaymentService,
    planId: String,
    verifiedUserId: String,
    activePendingOrderId: MutableState<String?>
) {
    activePendingOrderId.value = orderId
    wpPaymentService.savePendingOrder(orderId, planId, verifiedUserId)
    Log.d("VakilinoCheckoutWeb", "Pending order saved in app storage: $orderId ($planId)")
}
