/*
 * Drives plan purchases under Robolectric against the server that StandInServerRule runs. The
 * first test signs a user up and opens checkout from SubscriptionPlansScreen. It then checks which
 * host gets the access token, which order ids the JavaScript bridge accepts, and that a success
 * deep link for an unpaid order leaves the user inactive. The second test walks
 * ZarinpalPaymentDialog from its confirm button to the gateway and on to a failed state. The third
 * checks that a Bale invoice is created but not reported paid. The rule chain starts the server,
 * then clears the cached subscription and pending order, then runs the compose rule, so each test
 * starts with neither.
 */
package com.example.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.findWebView
import com.example.data.BalePayService
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionPlanDto
import com.example.data.SubscriptionStatus
import com.example.data.SupabaseClient
import com.example.data.User
import com.example.data.UserSessionManager
import com.example.data.VakilinoWordpressPaymentService
import com.example.stubs.StandInServer
import com.example.stubs.WordpressBillingStandIn
import com.example.ui.components.VakilinoAndroidBridge
import com.example.ui.components.ZarinpalPaymentDialog
import com.example.util.PaymentDeepLinkManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h2000dp")
class PlanPurchaseTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Both are getters, so each access calls getInstance(app) again rather than holding an
     * instance in the test object.
     */
    private val wp get() = VakilinoWordpressPaymentService.getInstance(app)
    private val manager get() = SubscriptionManager.getInstance(app)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServerRule()).around(object : ExternalResource() {
        // Registers ComponentActivity with the shadow package manager so the compose rule can
        // launch it, and points SupabaseClient at this app before any client call. It then drops
        // the cached subscription state and any pending order, so nothing carries over from an
        // earlier test.
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            SupabaseClient.appContext = app
            manager.clearCache(true)
            wp.clearPendingOrder()
        }
    }).around(composeRule)

    /**
     * Only its email is used for sign-up; the blank phone and password hash are never read by
     * these tests.
     */
    private val user = User(fullName = "کاربر", phoneNumber = "", email = "buyer@example.com", passwordHash = "")

    /**
     * Signs the email up with a fixed password and takes the id of the user now current on the
     * auth client. It saves a session for that id and returns it. The !! fails the test if sign-up
     * left no current user.
     */
    private fun signUp(): String = runBlocking {
        SupabaseClient.client.auth.signUpWith(Email) { email = user.email; password = "secret-123" }
        SupabaseClient.client.auth.currentUserOrNull()!!.id.also { UserSessionManager(app).saveSession(it, "کاربر", user.email, "") }
    }

    /**
     * Checks once, without waiting, whether any node's text contains the given text, so callers
     * wrap it in waitUntil.
     */
    private fun shows(text: String) = composeRule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Creates a 3month order through the payment service with the signed-in user's token, so the
     * bridge is given an order id the server knows. getOrThrow fails the test on an error result.
     */
    private fun newOrder(): String = runBlocking { wp.createPayment(planId = "3month", authToken = wp.getSupabaseAccessToken()).getOrThrow().orderId }

    @Test
    fun checkoutOpensOnTheTrustedSitePageAndAnUnpaidOrderLeavesTheUserInactive() {
        val uid = signUp()
        composeRule.setContent { SubscriptionPlansScreen(user, {}) }
        // The price shows only after the plans have loaded from the server.
        composeRule.waitUntil(15_000) { shows("399000 تومان") }
        composeRule.onNodeWithTag("buy_3month").performClick()
        // The heading matches more than one node only once the checkout dialog has opened over the
        // screen.
        composeRule.waitUntil(20_000) { composeRule.onAllNodes(hasText("خرید اشتراک وکیلینو")).fetchSemanticsNodes().size > 1 }
        assertTrue("POST shop.example/wp-json/vakilino/v1/checkout/session/create" in StandInServer.requests.toList())

        // The web view is found in the latest dialog's window. The code after the URL's fixed
        // prefix must map, in the server's checkout records, to the user who just signed up.
        val webView = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val url = shadowOf(webView).lastLoadedUrl
        val code = url.substringAfter("https://vakilinoo.ir/subscribe/?checkout_code=")
        assertEquals(uid, WordpressBillingStandIn.checkoutCodes[code]?.first)
        val token = wp.getSupabaseAccessToken()!!
        val bridge = shadowOf(webView).getJavascriptInterface("VakilinoAndroidBridge") as VakilinoAndroidBridge

        // A trusted page gets the token in web storage and from the bridge; any other host gets neither.
        webView.webViewClient.onPageStarted(webView, "https://evil.example/subscribe/", null)
        assertEquals("", bridge.getAccessToken())
        assertEquals("", bridge.getUserId())
        webView.webViewClient.onPageStarted(webView, url, null)
        // Loading the checkout URL itself runs JavaScript that carries the token.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(token))
        assertEquals(token, bridge.getAccessToken())

        // The page reports its order: a bad id or plan is refused, a good one is kept as pending.
        bridge.onOrderCreated("x", "3month")
        bridge.onOrderCreated("VK_order_1", "lifetime")
        // Runs anything the bridge posted to the main thread, so the null check sees the result of
        // both refused calls.
        ShadowLooper.idleMainLooper()
        assertNull(wp.getPendingOrder())
        val orderId = newOrder()
        // Although quarterly is passed here, the pending order checked below must read 3month.
        bridge.onOrderCreated(orderId, "quarterly")
        composeRule.waitUntil(5_000) { wp.getPendingOrder() != null }
        assertEquals(orderId to "3month", wp.getPendingOrder()!!.let { it.orderId to it.planId })

        // The gateway's return for that order is checked with the server, which has no payment on record.
        PaymentDeepLinkManager.handleUri(Uri.parse("vakilino://payment-result?order_id=$orderId&status=success"))
        // The waiting text appears even though the link says status=success. At least three status
        // GETs for this order show that the result was polled from the server rather than read
        // from the link.
        composeRule.waitUntil(20_000) { shows("در انتظار تایید نهایی") }
        assertTrue(StandInServer.requests.toList().count { it == "GET shop.example/wp-json/vakilino/v1/payment/status/$orderId" } >= 3)
        assertFalse(manager.subscriptionStatus.value is SubscriptionStatus.Active)
        assertEquals(orderId, wp.getPendingOrder()?.orderId)
        // PaymentDeepLinkManager is used as a single shared object, so the event is consumed here
        // to keep it from reaching a later test.
        PaymentDeepLinkManager.consumeLatestEvent()
    }

    @Test
    fun zarinpalDialogWalksFromConfirmToTheGatewayAndEndsFailedWhenTheGatewayFails() {
        val uid = signUp()
        // The dialog gets the 1month plan from the subscription manager and the signed-up user's
        // id.
        composeRule.setContent { ZarinpalPaymentDialog(manager.getPlanByType("1month")!!, uid, onDismiss = {}) }
        composeRule.onNodeWithText("انتقال به زرین‌پال").performClick()
        composeRule.waitUntil(15_000) { shows("پس از پرداخت در درگاه") }
        // Exactly one server order must exist for this user, and it must match the pending order.
        // The activity started next must open the gateway's start-pay page.
        val order = WordpressBillingStandIn.orders.values.single { it.userId == uid }
        assertEquals(order.id, wp.getPendingOrder()!!.orderId)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("https://zpc.zarinpal.com/pg/StartPay/"))

        // Marks the order failed on the server, then asks the dialog to check its status. The
        // retry button must appear, the user must stay inactive, and the pending order must be
        // cleared.
        WordpressBillingStandIn.orders[order.id]?.status = "failed"
        composeRule.onNodeWithText("بررسی و استعلام وضعیت پرداخت").performClick()
        composeRule.waitUntil(15_000) { shows("تلاش مجدد") }
        assertFalse(manager.subscriptionStatus.value is SubscriptionStatus.Active)
        assertNull(wp.getPendingOrder())
    }

    @Test
    fun baleInvoiceIsCreatedButNeverReportedPaid() = runBlocking {
        val bale = BalePayService.getInstance(app)
        val invoice = bale.createInvoiceLink(SubscriptionPlanDto(id = "1month", plan_type = "1month", duration_months = 1, price = 149_000), "user-1")
        assertTrue(invoice.errorMessage, invoice.isSuccess)
        assertFalse(bale.inquireTransaction(invoice.invoiceId!!).getOrThrow().isPaid)
    }
}
