/*
 * Shows the purchasable plans sorted by PlanDurationComparator and the current subscription
 * status, and runs a purchase through two dialogs driven by local Compose state. A plan's buy
 * button hands the checkout states to startSubscriptionCheckout. The checkout web view then opens
 * whenever showCheckoutWebView is true, using activeAccessToken and activeCheckoutUrl. Deep-link
 * events and a pending order found on entry set activePaymentOrderId and showPaymentDialog, which
 * open the payment dialog for that order. Plans and status come from SubscriptionManager flows, so
 * the list and the status line recompose whenever those flows emit.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.PlanDurationComparator
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionPlanDto
import com.example.data.SubscriptionStatus
import com.example.data.User
import com.example.data.UserSessionManager
import com.example.data.VakilinoWordpressPaymentService
import com.example.data.fetchPlansWithTimeout
import com.example.ui.components.VakilinoCheckoutWebViewDialog
import com.example.ui.components.ZarinpalPaymentDialog
import com.example.ui.theme.GoldAccent
import com.example.util.PaymentDeepLinkManager
import kotlinx.coroutines.launch

/** Route "subscription_plans": the site's plans, the user's status, and buying through the checkout page. */
@Composable
fun SubscriptionPlansScreen(currentUser: User, onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched from buttons and dialog callbacks run in this scope. It is cancelled
    // when the screen leaves composition, so a refresh still in flight then stops.
    val scope = rememberCoroutineScope()
    val subscriptionManager = remember { SubscriptionManager.getInstance(context) }
    val wpPaymentService = remember { VakilinoWordpressPaymentService.getInstance(context) }
    val sessionManager = remember { UserSessionManager(context) }
    // collectAsState turns each emission of these flows into a recomposition; the list and the
    // status text read only these two values.
    val plans by subscriptionManager._plans.collectAsState()
    val status by subscriptionManager.subscriptionStatus.collectAsState()

    // These holders survive recomposition but not leaving the screen or a configuration change,
    // because they use remember rather than rememberSaveable. The MutableState objects themselves
    // are passed to the helpers below, so those helpers can set them.
    val isInitiatingCheckout = remember { mutableStateOf(false) }
    val checkoutInitError = remember { mutableStateOf<String?>(null) }
    val showAuthRequiredDialog = remember { mutableStateOf(false) }
    val activeAccessToken = remember { mutableStateOf("") }
    val activeCheckoutUrl = remember { mutableStateOf("") }
    val showCheckoutWebView = remember { mutableStateOf(false) }
    val activePaymentOrderId = remember { mutableStateOf<String?>(null) }
    val showPaymentDialog = remember { mutableStateOf(false) }
    val paymentPlanId = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition and does its three
    // steps in order.
    LaunchedEffect(Unit) {
        // An order left pending by an earlier visit is checked once with the server; taken before the network
        // calls below, so an order placed on this visit meanwhile is not taken for it.
        wpPaymentService.consumePendingOrderForAutoCheck()?.let {
            paymentPlanId.value = it.planId
            activePaymentOrderId.value = it.orderId
            showPaymentDialog.value = true
        }
        subscriptionManager.fetchPlansWithTimeout()
        refreshSubscriptionOnOpen(subscriptionManager, sessionManager)
    }
    // Kept in its own effect so that deep-link events are collected from the start, without
    // waiting for the plan fetch and status refresh in the first effect.
    LaunchedEffect(Unit) {
        PaymentDeepLinkManager.events.collect(PaymentDeepLinkCollector(showCheckoutWebView, activePaymentOrderId, showPaymentDialog))
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp).testTag("subscription_plans_screen")) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("بازگشت") }
            Text("خرید اشتراک وکیلینو", color = GoldAccent, modifier = Modifier.weight(1f))
        }
        // Loading is matched as an object and Active and Expired as types; every other status
        // falls through to the no-subscription text.
        Text(
            when (val s = status) {
                is SubscriptionStatus.Active -> "اشتراک فعال: ${s.planTitle} (${s.remainingDays} روز باقی‌مانده)"
                is SubscriptionStatus.Expired -> "اشتراک شما به پایان رسیده است"
                SubscriptionStatus.Loading -> "در حال بررسی وضعیت اشتراک..."
                else -> "اشتراک فعالی ندارید"
            },
            color = Color.White.copy(alpha = 0.8f),
            modifier = Modifier.padding(vertical = 8.dp).testTag("subscription_status")
        )
        TextButton(onClick = {
            scope.launch { refreshSubscriptionAndToast(context, subscriptionManager, sessionManager) }
        }) { Text("بروزرسانی وضعیت اشتراک") }
        // Shows the message left by a failed checkout start or by the web view's onPaymentFailed
        // callback.
        checkoutInitError.value?.let { Text(it) }
        if (isInitiatingCheckout.value) CircularProgressIndicator()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(plans.sortedWith(PlanDurationComparator())) { plan ->
                PlanCard(plan, enabled = !isInitiatingCheckout.value) {
                    scope.launch {
                        // The cached user id becomes an empty string when none is cached.
                        startSubscriptionCheckout(
                            wpPaymentService,
                            sessionManager.getCachedSupabaseUserId().orEmpty(),
                            isInitiatingCheckout,
                            checkoutInitError,
                            subscriptionManager,
                            showAuthRequiredDialog,
                            activeAccessToken,
                            activeCheckoutUrl,
                            showCheckoutWebView
                        )
                    }
                }
            }
        }
    }

    if (showCheckoutWebView.value) {
        // The service's current user id wins. Otherwise the id is read from the access token, and
        // an empty string remains when both give null.
        val verifiedUserId = wpPaymentService.getCurrentUserId()
            ?: wpPaymentService.extractUserIdFromJwt(activeAccessToken.value).orEmpty()
        VakilinoCheckoutWebViewDialog(
            checkoutUrl = activeCheckoutUrl.value,
            accessToken = activeAccessToken.value,
            verifiedUserId = verifiedUserId,
            onDismiss = { showCheckoutWebView.value = false },
            onPaymentVerified = { scope.launch { refreshVerifiedSubscription(subscriptionManager, verifiedUserId) } },
            onPaymentFailed = { _, message -> checkoutInitError.value = message }
        )
    }

    val paymentOrderId = activePaymentOrderId.value
    if (showPaymentDialog.value && paymentOrderId != null) {
        // Uses the plan id set by the pending-order check on entry when there is one, otherwise
        // the stored pending order's plan, otherwise an empty id. A deep-link order leaves
        // paymentPlanId null, so it takes the stored plan.
        val planId = paymentPlanId.value ?: wpPaymentService.getPendingOrder()?.planId.orEmpty()
        // An id that getPlanByType does not find falls back to the first plan in duration order.
        // Dismissing clears the order and the plan, so the dialog stays closed until a new order
        // id arrives.
        ZarinpalPaymentDialog(
            plan = subscriptionManager.getPlanByType(planId) ?: plans.sortedWith(PlanDurationComparator()).first(),
            userId = wpPaymentService.getCurrentUserId() ?: sessionManager.getCachedSupabaseUserId().orEmpty(),
            initialOrderId = paymentOrderId,
            onDismiss = { showPaymentDialog.value = false; activePaymentOrderId.value = null; paymentPlanId.value = null }
        )
    }

    if (showAuthRequiredDialog.value) {
        AlertDialog(
            onDismissRequest = { showAuthRequiredDialog.value = false },
            title = { Text("ورود لازم است") },
            text = { Text("برای خرید اشتراک ابتدا وارد حساب کاربری خود شوید.") },
            confirmButton = { TextButton(onClick = { showAuthRequiredDialog.value = false }) { Text("بستن") } }
        )
    }
}

@Composable
private fun PlanCard(plan: SubscriptionPlanDto, enabled: Boolean, onBuy: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().testTag("plan_${plan.plan_type}")) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("اشتراک ${plan.duration_months} ماهه")
            // A price of zero or less shows no price line.
            if (plan.price > 0) Text("${plan.price} تومان")
            Button(onClick = onBuy, enabled = enabled, modifier = Modifier.testTag("buy_${plan.plan_type}")) {
                Text("خرید اشتراک")
            }
        }
    }
}
