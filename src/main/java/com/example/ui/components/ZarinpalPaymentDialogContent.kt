/*
 * Runs the purchase of one subscription plan as a dialog whose content follows a single
 * MutableState step. Confirming creates an order on the server, saves it as pending, and opens the
 * gateway URL. From WaitingForGateway the flow moves on either when the user presses the check
 * button or when a payment deep link is passed to ZarinpalDeepLinkListener. verifyOrderWithServer
 * polls the order status, and it is the only code in this file that activates the subscription and
 * sets Success. The composable, the listener and each verification coroutine all share the same
 * step object, so the last writer decides what is shown.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionPlanDto
import com.example.data.VakilinoWordpressPaymentService
import com.example.data.activateSubscriptionFromWordPress
import com.example.util.PaymentDeepLinkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Asks the server about the order up to four times, 2 s apart. The subscription is activated only when the
 * server reports the order paid; a failed order ends Failed, anything else Pending.
 */
internal fun verifyOrderWithServer(
    scope: CoroutineScope,
    wpPaymentService: VakilinoWordpressPaymentService,
    userId: String,
    subscriptionManager: SubscriptionManager,
    plan: SubscriptionPlanDto,
    step: MutableState<PaymentDialogStep>,
    wpPlanId: String,
    orderId: String
) {
    // Runs in the caller's scope; with the scope from rememberCoroutineScope, polling stops when
    // the dialog leaves composition.
    scope.launch {
        val token = wpPaymentService.getSupabaseAccessToken()
        // The attempt count is read from the step type's default, so PaymentDialogStep is the
        // single place that sets it.
        val maxAttempts = PaymentDialogStep.VerifyingWithServer(orderId).maxAttempts
        for (attempt in 1..maxAttempts) {
            // Each attempt republishes the step so the dialog can show progress, such as attempt 2
            // of maxAttempts.
            step.value = PaymentDialogStep.VerifyingWithServer(orderId, attempt, maxAttempts)
            // A failed request gives null here and counts like an unknown status: the loop waits
            // and tries again.
            val status = wpPaymentService.checkPaymentStatus(orderId, userId, token).getOrNull()
            // Matching ignores case, so "Paid" counts. Any status other than paid, completed or
            // failed falls through to the next attempt.
            when (status?.paymentStatus?.lowercase()) {
                "paid", "completed" -> {
                    // The pending order is cleared here and in the failed branch, so a finished
                    // order is not left saved.
                    wpPaymentService.clearPendingOrder()
                    subscriptionManager.activateSubscriptionFromWordPress(
                        userId = userId,
                        planId = status.planId.ifBlank { wpPlanId },
                        startDateStr = null,
                        endDateStr = status.subscriptionEnd,
                        refId = status.refId,
                        orderId = status.orderId.ifBlank { orderId },
                        amount = status.amount.takeIf { it > 0 } ?: plan.price,
                        planTitle = status.planTitle
                    )
                    // Forces a refresh after the local activation so that later reads see the new
                    // subscription.
                    subscriptionManager.refreshSubscription(userId, force = true)
                    step.value = PaymentDialogStep.Success(orderId, status.refId, status.planTitle, status.subscriptionEnd, status.wcOrderId)
                    // Leaving the coroutine here skips the Pending assignment after the loop.
                    return@launch
                }
                "failed" -> {
                    wpPaymentService.clearPendingOrder()
                    // The fallback message is used only when the server sends no error text.
                    step.value = PaymentDialogStep.Failed(orderId, status.errorMessage ?: "پرداخت انجام نشد")
                    return@launch
                }
            }
            // No wait follows the last attempt, so Pending is shown right after the final check.
            // The total wait is 2 s times (maxAttempts − 1), plus request time.
            if (attempt < maxAttempts) delay(2000)
        }
        // Running out of attempts leaves the order pending, not failed. The step keeps orderId so
        // the recheck button can poll again.
        step.value = PaymentDialogStep.Pending(orderId)
    }
}

/** Buys [plan] through the Zarinpal gateway in a Custom Tab; with [initialOrderId] it only verifies that order. */
@Composable
fun ZarinpalPaymentDialog(
    plan: SubscriptionPlanDto,
    userId: String,
    initialOrderId: String? = null,
    onDismiss: () -> Unit,
    onPaymentSuccess: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wpPaymentService = remember { VakilinoWordpressPaymentService.getInstance(context) }
    val subscriptionManager = remember { SubscriptionManager.getInstance(context) }
    // The plan's id is preferred, and plan_type is used only when id is null.
    val wpPlanId = plan.id ?: plan.plan_type
    // Kept across recompositions and shared with the listener and every verify run; each dialog
    // starts at ConfirmPlan.
    val step = remember { mutableStateOf<PaymentDialogStep>(PaymentDialogStep.ConfirmPlan) }
    // The listener gets the same step and scope, so a deep link can drive the dialog just as a
    // button tap does.
    val listener = remember { ZarinpalDeepLinkListener(scope, wpPaymentService, userId, subscriptionManager, plan, step, wpPlanId) }
    val verify = { orderId: String -> verifyOrderWithServer(scope, wpPaymentService, userId, subscriptionManager, plan, step, wpPlanId, orderId) }

    // Keyed on Unit, so it runs once when the dialog enters composition and collects deep-link
    // events until it leaves.
    LaunchedEffect(Unit) {
        // verify only launches a coroutine and returns, so collecting starts at once while the
        // initial check runs.
        if (!initialOrderId.isNullOrBlank() && userId.isNotBlank()) verify(initialOrderId)
        // Events that arrive while not waiting for the gateway are dropped; for example, a link
        // that comes in during verification does not start a second check.
        PaymentDeepLinkManager.events.collect { if (step.value is PaymentDialogStep.WaitingForGateway) listener(it) }
    }

    // Read once so that every branch below sees the same step and can smart-cast it.
    val current = step.value
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("zarinpal_dialog"),
        title = { Text("اشتراک ${plan.duration_months} ماهه") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(4.dp)) {
                when {
                    // A blank userId is checked first and overrides every step, so a signed-out
                    // user sees only the sign-in prompt.
                    userId.isBlank() -> Text("برای خرید اشتراک ابتدا وارد حساب کاربری خود شوید.")
                    current is PaymentDialogStep.ConfirmPlan -> Text("مبلغ ${plan.price} تومان از درگاه زرین‌پال پرداخت می‌شود.")
                    current is PaymentDialogStep.RequestingGateway -> { CircularProgressIndicator(); Text(current.message) }
                    current is PaymentDialogStep.WaitingForGateway -> {
                        Text("پس از پرداخت در درگاه، به برنامه بازگردید.")
                        // In the text, not under the confirm button: on a narrow screen the buttons row laid it over the dismiss button.
                        TextButton(onClick = { wpPaymentService.openPaymentUrl(context, current.paymentUrl) }, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.reopenGatewayLabel)
                    }
                    current is PaymentDialogStep.VerifyingWithServer -> {
                        CircularProgressIndicator(); Text("در حال استعلام از سرور (${current.attempt} از ${current.maxAttempts})...")
                    }
                    current is PaymentDialogStep.Success -> Text("پرداخت تایید شد و اشتراک فعال گردید.")
                    current is PaymentDialogStep.Pending -> Text(current.message)
                    current is PaymentDialogStep.Failed -> Text(current.errorMessage)
                }
            }
        },
        confirmButton = {
            when {
                userId.isBlank() -> Button(onClick = onDismiss, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.signInLabel)
                // Moving to RequestingGateway first stops this branch from matching, so the button
                // disappears while the request runs and cannot be tapped twice.
                current is PaymentDialogStep.ConfirmPlan -> Button(onClick = {
                    step.value = PaymentDialogStep.RequestingGateway()
                    scope.launch {
                        val created = wpPaymentService.createPayment(userId, wpPlanId, wpPaymentService.getSupabaseAccessToken()).getOrNull()
                        if (created == null || !created.success) {
                            // Failed gets an empty orderId here; its retry returns to ConfirmPlan,
                            // which does not need an id.
                            step.value = PaymentDialogStep.Failed("", created?.errorMessage ?: "ایجاد درخواست پرداخت ناموفق بود.")
                        } else {
                            // The pending record is written before the gateway opens.
                            // verifyOrderWithServer clears it once the server reports the order
                            // paid or failed.
                            wpPaymentService.savePendingOrder(created.orderId, wpPlanId, userId)
                            step.value = PaymentDialogStep.WaitingForGateway(created.orderId, created.paymentUrl)
                            wpPaymentService.openPaymentUrl(context, created.paymentUrl)
                        }
                    }
                }, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.goToGatewayLabel)
                // Both this button and the Pending one start a new polling run. While verification
                // runs, the else branch shows no confirm button.
                current is PaymentDialogStep.WaitingForGateway -> Button(onClick = { verify(current.orderId) }, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.checkPaymentStatusLabel)
                current is PaymentDialogStep.Pending -> Button(onClick = { verify(current.orderId) }, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.recheckButtonContent)
                // Retrying returns to ConfirmPlan, so the next confirm creates a new order.
                current is PaymentDialogStep.Failed -> Button(onClick = { step.value = PaymentDialogStep.ConfirmPlan }, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.retryButtonLabel)
                // onPaymentSuccess runs before the dialog is dismissed. Success has no dismiss
                // button, so this button and onDismissRequest are the only ways out.
                current is PaymentDialogStep.Success -> Button(onClick = { onPaymentSuccess(); onDismiss() }, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.successCloseLabel)
                else -> {}
            }
        },
        dismissButton = {
            when (current) {
                is PaymentDialogStep.ConfirmPlan -> TextButton(onClick = onDismiss, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.cancelLabel)
                is PaymentDialogStep.WaitingForGateway -> TextButton(onClick = onDismiss, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.closeAndCancelLabel)
                is PaymentDialogStep.Success -> {}
                else -> TextButton(onClick = onDismiss, content = `ComposableSingletons$ZarinpalPaymentDialogKt`.closeLabel)
            }
        }
    )
}
