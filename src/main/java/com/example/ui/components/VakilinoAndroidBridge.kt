/*
 * Exposes methods to page JavaScript through WebView's JavascriptInterface mechanism. Token and
 * user-id getters return values only when the origin check passes, and cancel and order events are
 * passed on to Kotlin lambdas. The getters call their providers on every request, so they reflect
 * the current token and trust decision. startPayment parses JSON and then calls onOrderCreated, so
 * both entry points share the same order-id and plan checks before onOrderCreatedAction runs.
 */
package com.example.ui.components

import android.util.Log
import android.webkit.JavascriptInterface

import org.json.JSONObject

class VakilinoAndroidBridge(
    private val onCancelAction: () -> Unit,
    private val onOrderCreatedAction: (orderId: String, planId: String) -> Unit,
    private val accessTokenProvider: () -> String? = { null },
    private val userIdProvider: () -> String = { "" },
    private val isOriginTrustedProvider: () -> Boolean = { true }
) {
    @JavascriptInterface
    fun getAccessToken(): String {
        // Returns "" both for an untrusted origin and for a missing token, so script can't tell
        // the two cases apart; surrounding whitespace is trimmed.
        return if (isOriginTrustedProvider()) accessTokenProvider()?.trim() ?: "" else ""
    }

    // Returns exactly what getAccessToken returns.
    @JavascriptInterface
    fun getAuthToken(): String {
        return if (isOriginTrustedProvider()) accessTokenProvider()?.trim() ?: "" else ""
    }

    @JavascriptInterface
    fun getToken(): String {
        return if (isOriginTrustedProvider()) accessTokenProvider()?.trim() ?: "" else ""
    }

    @JavascriptInterface
    fun getUserId(): String {
        return if (isOriginTrustedProvider()) userIdProvider().trim() else ""
    }

    @JavascriptInterface
    fun onCancel() {
        Log.d("VakilinoCheckoutWeb", "Bridge: onCancel() called from Web")
        // JavascriptInterface calls arrive on a WebView background thread, not the main thread, so
        // onCancelAction runs on that thread too.
        onCancelAction()
    }

    @JavascriptInterface
    fun onOrderCreated(orderId: String?, planId: String?) {
        // A null id or plan ends the call silently, without logging.
        val safeOrderId = orderId?.trim() ?: return
        val safePlanId = planId?.trim() ?: return
        
        // Security: prevent malicious payload injections by verifying formats
        // Only allow alphanumeric, underscores, hyphens in orderId and valid subscription durations for planId
        val orderIdRegex = Regex("^[a-zA-Z0-9_-]{3,64}$")
        // For example, "ORD-1234" passes, while "ab" (too short) or "ORD 1" (contains a space) is
        // logged and rejected.
        if (!orderIdRegex.matches(safeOrderId)) {
            Log.w("VakilinoCheckoutWeb", "Bridge: Invalid orderId rejected: $safeOrderId")
            return
        }

        // Map plan aliases to the canonical plan ids; anything else is rejected
        val allowedPlans = setOf("1month", "3month", "6month", "12month")
        // Aliases are matched after lowercasing: "Annual" becomes "12month" and "3" becomes
        // "3month", while "2" makes the method return without calling the action.
        val mappedPlanId = when (safePlanId.lowercase()) {
            "1", "1month", "monthly" -> "1month"
            "3", "3month", "quarterly" -> "3month"
            "6", "6month", "semiannual" -> "6month"
            "12", "12month", "annual", "year" -> "12month"
            else -> if (safePlanId in allowedPlans) safePlanId else return
        }

        Log.d("VakilinoCheckoutWeb", "Bridge: onOrderCreated validated -> orderId=$safeOrderId, planId=$mappedPlanId")
        onOrderCreatedAction(safeOrderId, mappedPlanId)
    }

    /**
     * Accepts a JSON payload string, e.g.:
     * `{"order_id": "ORD-1234", "plan_id": "12month"}`
     */
    @JavascriptInterface
    fun startPayment(payloadJson: String?) {
        if (payloadJson.isNullOrBlank()) return
        // Malformed JSON makes the JSONObject constructor throw, and the catch turns that into a
        // logged warning.
        try {
            val json = JSONObject(payloadJson)
            // optString returns the default for a missing key, so an absent field leaves the value
            // blank and the call is dropped; a number such as 12 becomes "12", which maps to
            // "12month".
            val orderId = json.optString("order_id", "").trim()
            val planId = json.optString("plan_id", "").trim()
            
            if (orderId.isNotBlank() && planId.isNotBlank()) {
                onOrderCreated(orderId, planId)
            }
        } catch (e: Exception) {
            Log.w("VakilinoCheckoutWeb", "Bridge: startPayment parse failed: ${e.message}")
        }
    }
}
