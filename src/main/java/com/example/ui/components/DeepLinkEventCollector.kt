/*
 * Verifies a payment when a deep-link event arrives, by polling the server's payment status and
 * then activating the subscription, reporting a failure, or leaving the order pending. The
 * collector writes Compose state holders shared with the dialog UI: the pending order id, a
 * verifying flag and a feedback message. The actual check runs in a coroutine launched on the
 * supplied scope. It asks for a status up to three times and settles on the first decisive answer,
 * then calls the verified, failed or dismiss callbacks.
 */
package com.example.ui.components

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.example.data.SubscriptionManager
import com.example.data.WpPaymentStatusResult
import com.example.data.activateSubscriptionFromWordPress
import com.example.util.PaymentDeepLinkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Receives `PaymentDeepLinkEvent`s from a flow, and each call to `emit` starts its own independent
 * verification run.
 */
internal class DeepLinkEventCollector<T>(
    private val coroutineScope: CoroutineScope,
    private val activePendingOrderId: androidx.compose.runtime.MutableState<String?>,
    private val isVerifyingOrder: androidx.compose.runtime.MutableState<Boolean>,
    private val statusFeedbackMessage: androidx.compose.runtime.MutableState<String?>,
    private val wpPaymentService: com.example.data.VakilinoWordpressPaymentService,
    private val verifiedUserId: String,
    private val context: Context,
    private val subscriptionManager: SubscriptionManager,
    private val onPaymentVerified: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onPaymentFailed: (String, String) -> Unit
) : FlowCollector<PaymentDeepLinkEvent> {
        /**
         * An event with a blank order id is ignored. Otherwise `emit` returns right after
         * launching, so the polling does not block the flow, and it stops if `coroutineScope` is
         * cancelled.
         */
        override suspend fun emit(value: PaymentDeepLinkEvent) {
            if (value.orderId.isNotBlank()) {
                Log.d("VakilinoCheckoutWeb", "Deep Link event received in WebView Dialog: orderId=${value.orderId}, status=${value.statusHint}")
                // The UI state is set before the launch so the dialog shows the verifying message
                // at once.
                activePendingOrderId.value = value.orderId
                isVerifyingOrder.value = true
                statusFeedbackMessage.value = "در حال اعتبارسنجی نهایی پرداخت از سرور..."
                
                coroutineScope.launch {
                    // The access token is fetched once and reused for every attempt.
                    val authToken = wpPaymentService.getSupabaseAccessToken()
                    val orderId = value.orderId
                    val uid = verifiedUserId
                    var isSuccess = false
                    var finalStatusResult: WpPaymentStatusResult? = null
                    // This default message stays unless the server explicitly reports "failed".
                    var finalErrorMsg = "پرداخت تایید نشد."

                    // Retry up to 3 times with 2s delay
                    val maxRetries = 3
                    // Worst case: three status calls with two 2-second waits between them. Any of
                    // the three decisive outcomes ends the loop early.
                    for (attempt in 1..maxRetries) {
                        try {
                            val result = wpPaymentService.checkPaymentStatus(
                                orderId = orderId,
                                userId = uid,
                                authToken = authToken
                            )

                            if (result.isSuccess) {
                                val statusRes = result.getOrThrow()
                                // Matching ignores case, so "PAID" or "Completed" both count as
                                // success.
                                if (statusRes.paymentStatus.equals("paid", ignoreCase = true) || statusRes.paymentStatus.equals("completed", ignoreCase = true)) {
                                    isSuccess = true
                                    finalStatusResult = statusRes
                                    break
                                } else if (statusRes.paymentStatus.equals("failed", ignoreCase = true)) {
                                    // A failed status ends polling with `isSuccess` still false,
                                    // using the server's message when it has one.
                                    finalErrorMsg = statusRes.errorMessage ?: "تراکنش لغو شده یا ناموفق بود."
                                    finalStatusResult = statusRes
                                    break
                                } else if (statusRes.subscriptionActive && !value.statusHint.equals("failed", ignoreCase = true) && !value.statusHint.equals("cancel", ignoreCase = true)) {
                                    // WordPress shows an active subscription and the deep link does not report a failure
                                    isSuccess = true
                                    // Example: status "pending", `subscriptionActive` true and
                                    // hint "success" is treated as success. The same data with
                                    // hint "cancel" keeps polling.
                                    finalStatusResult = statusRes
                                    break
                                }
                                // If pending, we will loop again and wait 2 seconds
                            }
                        } catch (e: Exception) {
                            // A thrown exception is only logged, and the loop moves to the next
                            // attempt. A failed `Result` or an unrecognised status also falls
                            // through to the delay without logging.
                            android.util.Log.w("VakilinoCheckoutWeb", "Verification attempt $attempt failed: ${e.message}")
                        }

                        // There is no wait after the last attempt.
                        if (attempt < maxRetries) {
                            kotlinx.coroutines.delay(2000)
                        }
                    }

                    // The verifying flag is cleared whatever the outcome.
                    isVerifyingOrder.value = false

                    // `finalStatusResult` is a local `var`, so the null check here lets the code
                    // below use it without `!!`.
                    if (isSuccess && finalStatusResult != null) {
                        // Verification successful: activate the subscription locally
                        Toast.makeText(
                            context,
                            "پرداخت تایید شد و اشتراک فعال گردید.",
                            Toast.LENGTH_LONG
                        ).show()
                        // The stored pending order is cleared before the local activation.
                        wpPaymentService.clearPendingOrder()
                        
                        // A blank plan id falls back to "monthly", and a blank server order id
                        // falls back to the deep link's id.
                        val resolvedPlan = finalStatusResult.planId.ifBlank { "monthly" }
                        val resolvedTxn = finalStatusResult.orderId.ifBlank { value.orderId }
                        subscriptionManager.activateSubscriptionFromWordPress(
                            userId = uid,
                            planId = resolvedPlan,
                            startDateStr = null,
                            endDateStr = finalStatusResult.subscriptionEnd,
                            refId = finalStatusResult.refId,
                            orderId = resolvedTxn,
                            amount = finalStatusResult.amount,
                            planTitle = finalStatusResult.planTitle
                        )
                        // After activation, a forced refresh is requested for the same user.
                        subscriptionManager.refreshSubscription(uid, force = true)
                        // The verified callback runs before the dialog is dismissed.
                        onPaymentVerified(value.orderId)
                        onDismiss()
                    } else {
                        // If it's still not verified as success after final retry
                        if (value.statusHint.equals("failed", ignoreCase = true) || value.statusHint.equals("cancel", ignoreCase = true)) {
                            // Sync an active WordPress subscription before reporting the failure
                            if (finalStatusResult != null && finalStatusResult.subscriptionActive) {
                                val resolvedPlan = finalStatusResult.planId.ifBlank { "monthly" }
                                // In this sync path the server's ref id becomes refId, falling
                                // back to "WP_SYNC", and the server order id becomes orderId,
                                // or null when blank. The success path uses refId
                                // and the order id differently.
                                val resolvedTxn = finalStatusResult.refId ?: "WP_SYNC"
                                val resolvedRefNo = finalStatusResult.orderId.ifBlank { null }
                                subscriptionManager.activateSubscriptionFromWordPress(
                                    userId = uid,
                                    planId = resolvedPlan,
                                    startDateStr = null,
                                    endDateStr = finalStatusResult.subscriptionEnd,
                                    refId = resolvedTxn,
                                    orderId = resolvedRefNo,
                                    amount = finalStatusResult.amount,
                                    planTitle = finalStatusResult.planTitle
                                )
                            }
                            // This path is reached only when the hint is "failed" or "cancel". A
                            // server "failed" paired with any other hint goes to the pending
                            // branch instead, and its message is not shown.
                            Toast.makeText(
                                context,
                                "پرداخت انجام نشد: ${finalErrorMsg}",
                                Toast.LENGTH_SHORT
                            ).show()
                            // The pending order is cleared and the failure is reported with the
                            // deep link's order id before dismissal.
                            wpPaymentService.clearPendingOrder()
                            onPaymentFailed(value.orderId, finalErrorMsg)
                            onDismiss()
                        } else {
                            // The deep link does not report a failure: the payment is still pending
                            statusFeedbackMessage.value = "تراکنش هنوز در انتظار تایید نهایی درگاه بانکی است. می\u200cتوانید وضعیت را بررسی کنید."
                            // In the pending branch the dialog stays open and
                            // `activePendingOrderId` keeps the order id, with no callback invoked.
                            Toast.makeText(
                                context,
                                "وضعیت پرداخت در حال بررسی است.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }
