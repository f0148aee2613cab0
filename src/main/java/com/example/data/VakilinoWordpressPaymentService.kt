/*
 * Talks to a WordPress REST plugin under /wp-json/vakilino/v1 to list plans, report a user's
 * subscription and check an order's payment status. It also opens payment pages in a Custom Tab
 * and keeps the pending and most recent order encrypted in SharedPreferences. Requests carry a
 * Supabase access token from getFreshSupabaseAccessToken, which tries, in order, the SDK, the
 * encrypted session file, SDK refreshes, a direct REST refresh and a sign-in with locally stored
 * credentials, all behind one mutex. getSubscription ties these together: it resolves a token and
 * user-id candidates, retries the request with the token in the query and then with a forced
 * refresh, and, when nothing active comes back, re-verifies the saved orders through
 * checkPaymentStatusRequest. Network methods run on Dispatchers.IO and report errors as Result
 * failures with localized messages.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.example.util.SecurityUtils
import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance. context is a var so
 * getInstance can assign the application context to it. Every read of prefs, the session file, the
 * database or UserSessionManager uses whatever context is stored at that moment.
 */
class VakilinoWordpressPaymentService private constructor(private var context: Context) {

    companion object {
        /**
         * Private to the class, so the extension function at the end of the file cannot see it and
         * logs under the same literal text instead.
         */
        private const val TAG = "VakilinoWpPayment"
        /**
         * This file holds only this service's keys; the Supabase session lives in a separate
         * "supabase_session" file, read by getStoredSessionJson and written by
         * refreshSupabaseSessionDirectRest.
         */
        private const val PREFS_NAME = "vakilino_wp_payment_prefs"
        private const val KEY_BASE_URL = "wp_base_url"
        /**
         * The pending-order keys describe the order awaiting automatic verification. They are
         * removed when consumed, cleared, or found older than 48 hours by hasUnshownPendingOrder.
         */
        private const val KEY_PENDING_ORDER_ID = "pending_order_id"
        private const val KEY_PENDING_PLAN_ID = "pending_plan_id"
        private const val KEY_PENDING_USER_ID = "pending_user_id"
        private const val KEY_PENDING_TIMESTAMP = "pending_timestamp"
        /**
         * savePendingOrder sets this to false and consumePendingOrderForAutoCheck sets it to true;
         * hasUnshownPendingOrder reports an order only while it is false.
         */
        private const val KEY_PENDING_AUTO_SHOWN = "pending_auto_shown"
        /**
         * The last-order keys receive the same values as the pending keys but are not removed by
         * clearPendingOrder or consumePendingOrderForAutoCheck. A later getSubscription can
         * therefore still re-check that order after the pending copy is gone; the next
         * savePendingOrder overwrites them.
         */
        private const val KEY_LAST_ORDER_ID = "last_order_id"
        private const val KEY_LAST_ORDER_PLAN_ID = "last_order_plan_id"
        private const val KEY_LAST_ORDER_USER_ID = "last_order_user_id"
        private const val KEY_LAST_ORDER_TIMESTAMP = "last_order_timestamp"
        /**
         * getBaseUrl returns this value when no base URL has been saved.
         */
        const val DEFAULT_BASE_URL = "https://shop.example"

        /**
         * Volatile so a thread that reads a non-null instance outside the lock sees the fully
         * published object.
         */
        @Volatile
        private var instance: VakilinoWordpressPaymentService? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * inside synchronized the field is read again, so two first callers cannot each create an
         * instance.
         */
        fun getInstance(context: Context): VakilinoWordpressPaymentService {
            // applicationContext can be null for a context that is not yet attached; the passed
            // context is then used as is.
            val appContext = context.applicationContext ?: context
            return instance ?: synchronized(this) {
                instance ?: VakilinoWordpressPaymentService(appContext).also { 
                    instance = it 
                }
            }.also {
                // Always keep the latest application context on the shared instance
                it.context = appContext
            }
        }
    }

    /**
     * Looked up on every access instead of cached, so it always follows the context currently held
     * by the instance.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads the first present, non-null value of [keys] as a boolean, accepting booleans, numbers and common
     * status words. Falls back to [defaultValue].
     */
    internal fun optFlexibleBoolean(obj: JSONObject?, keys: Array<String>, defaultValue: Boolean = false): Boolean {
        // Keys are tried in order, and only a recognised value ends the search. For example,
        // {"status":"pending","active":1} with keys ["status","active"]: "pending" matches neither
        // word set, so the loop moves on and 1 returns true. Objects, arrays and unrecognised
        // strings are skipped the same way, and when no key decides, defaultValue is returned.
        if (obj != null) {
            for (key in keys) {
                if (obj.has(key) && !obj.isNull(key)) {
                    when (val value = obj.opt(key)) {
                        is Boolean -> return value
                        is Number -> return value.toInt() != 0
                        is String -> {
                            // Trimmed and lower-cased before matching, so " PAID " counts as true
                            // and "Cancelled" as false.
                            val normalized = value.trim().lowercase()
                            if (normalized in setOf("true", "1", "yes", "active", "paid", "completed", "success")) {
                                return true
                            }
                            if (normalized in setOf("false", "0", "", "inactive", "expired", "failed", "cancelled", "canceled")) {
                                return false
                            }
                        }
                    }
                }
            }
        }
        return defaultValue
    }

    /**
     * Returns the first present value of [keys] that is neither blank nor the text "null".
     */
    internal fun optCleanString(obj: JSONObject?, vararg keys: String): String? {
        // Returns the first key whose trimmed text is usable. For example, {"plan":" null
        // ","plan_id":"gold"} skips "plan" because its text equals "null" and returns "gold".
        if (obj == null) return null
        for (key in keys) {
            if (obj.has(key) && !obj.isNull(key)) {
                // optString turns non-string values into text, so a numeric plan_id 3 comes back
                // as "3".
                val value = obj.optString(key, "").trim()
                if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) {
                    return value
                }
            }
        }
        return null
    }

    /**
     * The scheme is normalised at read time, so callers get an https URL whatever was saved.
     */
    fun getBaseUrl(): String {
        val raw = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        var cleaned = raw.trim().trimEnd()
        if (cleaned.startsWith("http://")) {
            cleaned = "https://" + cleaned.removePrefix("http://")
        }
        if (!cleaned.startsWith("https://")) {
            cleaned = "https://$cleaned"
        }
        return cleaned
    }

    /**
     * Stores the trimmed text as given; the https upgrade happens later, in getBaseUrl.
     */
    fun setBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url.trim().trimEnd()).apply()
    }

    /**
     * Returns the stored device user id, or creates and persists a new random "user_" id.
     * Stored values "0", "null" and "user_default" are treated as missing.
     */
    fun getOrCreatePersistentUserId(): String {
        // getSubscription reads this same key directly to add the stored device id as a
        // subscription candidate.
        val prefsKey = "persistent_device_user_id"
        val encryptedVal = prefs.getString(prefsKey, null)
        
        // Decrypt the stored ID if it's present
        val decryptedId = if (!encryptedVal.isNullOrBlank()) {
            SecurityUtils.decryptSensitiveData(encryptedVal)
        } else {
            null
        }

        // "0", "null" and "user_default" are rejected, so such a value is replaced by a freshly
        // generated id below.
        if (!decryptedId.isNullOrBlank() && decryptedId != "0" && decryptedId != "null" && decryptedId != "user_default") {
            // Re-save in encrypted format if the stored value was plaintext (to auto-migrate)
            if (encryptedVal != null && !encryptedVal.startsWith(SecurityUtils.ENC_PREFIX)) {
                val reEncrypted = SecurityUtils.encryptSensitiveData(decryptedId)
                prefs.edit().putString(prefsKey, reEncrypted).apply()
            }
            return decryptedId
        }
        
        val newId = UUID.randomUUID().toString()
        // Dashes are removed and the first 16 hex characters kept: a UUID starting
        // "123e4567-e89b-12d3" gives "user_123e4567e89b12d3", 21 characters in all.
        val deviceKey = "user_" + newId.replace("-", "").take(16)
        
        // Only the encrypted form is persisted; the plain id is returned to the caller.
        prefs.edit()
            .putString(prefsKey, SecurityUtils.encryptSensitiveData(deviceKey))
            .apply()
            
        return deviceKey
    }

    /**
     * Records a new order both as the pending order for automatic verification and as the last
     * order for later subscription checks. It resets the shown flag so the new order is offered
     * once more.
     */
    fun savePendingOrder(orderId: String, planId: String, userId: String) {
        val now = System.currentTimeMillis()
        val cleanOrderId = orderId.trim()
        val cleanPlanId = planId.trim()
        val cleanUserId = userId.trim()

        // Each field is encrypted once and the same ciphertext is written under both the pending
        // and the last-order keys.
        val encOrderId = SecurityUtils.encryptSensitiveData(cleanOrderId)
        val encPlanId = SecurityUtils.encryptSensitiveData(cleanPlanId)
        val encUserId = SecurityUtils.encryptSensitiveData(cleanUserId)

        // One editor writes all nine values, so readers of these preferences see either the old or
        // the new order, never a mix; apply writes to disk in the background.
        prefs.edit()
            .putString(KEY_PENDING_ORDER_ID, encOrderId)
            .putString(KEY_PENDING_PLAN_ID, encPlanId)
            .putString(KEY_PENDING_USER_ID, encUserId)
            .putLong(KEY_PENDING_TIMESTAMP, now)
            .putBoolean(KEY_PENDING_AUTO_SHOWN, false)
            .putString(KEY_LAST_ORDER_ID, encOrderId)
            .putString(KEY_LAST_ORDER_PLAN_ID, encPlanId)
            .putString(KEY_LAST_ORDER_USER_ID, encUserId)
            .putLong(KEY_LAST_ORDER_TIMESTAMP, now)
            .apply()
    }

    fun getPendingOrder(): PendingOrderInfo? {
        // Null when no order id is stored or it decrypts to blank; plan and user are read only
        // after that check.
        val encOrderId = prefs.getString(KEY_PENDING_ORDER_ID, null) ?: return null
        val orderId = SecurityUtils.decryptSensitiveData(encOrderId)
        if (orderId.isBlank()) return null

        val encPlanId = prefs.getString(KEY_PENDING_PLAN_ID, "") ?: ""
        val planId = SecurityUtils.decryptSensitiveData(encPlanId)

        val encUserId = prefs.getString(KEY_PENDING_USER_ID, "") ?: ""
        val userId = SecurityUtils.decryptSensitiveData(encUserId)

        // A missing timestamp reads as 0, which hasUnshownPendingOrder treats as older than 48
        // hours and clears.
        val timestamp = prefs.getLong(KEY_PENDING_TIMESTAMP, 0L)
        return PendingOrderInfo(orderId, planId, userId, timestamp)
    }

    fun getLastOrderInfo(): PendingOrderInfo? {
        // Same decoding as getPendingOrder, applied to the last-order keys that survive
        // consumption.
        val encOrderId = prefs.getString(KEY_LAST_ORDER_ID, null) ?: return null
        val orderId = SecurityUtils.decryptSensitiveData(encOrderId)
        if (orderId.isBlank()) return null

        val encPlanId = prefs.getString(KEY_LAST_ORDER_PLAN_ID, "") ?: ""
        val planId = SecurityUtils.decryptSensitiveData(encPlanId)

        val encUserId = prefs.getString(KEY_LAST_ORDER_USER_ID, "") ?: ""
        val userId = SecurityUtils.decryptSensitiveData(encUserId)

        val timestamp = prefs.getLong(KEY_LAST_ORDER_TIMESTAMP, 0L)
        return PendingOrderInfo(orderId, planId, userId, timestamp)
    }

    /**
     * Checks if a pending order exists that has NOT yet been shown/automatically resolved.
     */
    fun hasUnshownPendingOrder(): Boolean {
        // This check can write: an expired pending order is cleared as a side effect before false
        // is returned.
        val p = getPendingOrder() ?: return false
        if (p.orderId.isBlank()) return false
        
        // If the pending order has expired (is older than 2 days), clear it automatically to clean up
        val now = System.currentTimeMillis()
        // 48 * 60 * 60 * 1000 = 172,800,000 ms. An order saved 49 hours ago gives now - timestamp
        // of about 176,400,000, which passes the limit and is cleared.
        if (now - p.timestamp >= 48 * 60 * 60 * 1000L) {
            clearPendingOrder()
            return false
        }

        // With the flag absent it defaults to false, so a stored, unexpired order counts as
        // unshown.
        val isShown = prefs.getBoolean(KEY_PENDING_AUTO_SHOWN, false)
        return !isShown
    }

    /**
     * Returns the single unshown pending order and immediately marks it as shown so it will NOT loop/repeat.
     */
    fun consumePendingOrderForAutoCheck(): PendingOrderInfo? {
        // Runs the expiry check first, so an order older than 48 hours is cleared and never
        // returned here.
        if (!hasUnshownPendingOrder()) return null
        // The order is re-read after the check because hasUnshownPendingOrder only returns a
        // boolean.
        val p = getPendingOrder() ?: return null

        // Mark as shown and clear pending keys immediately (so the verification is complete "once")
        prefs.edit()
            .putBoolean(KEY_PENDING_AUTO_SHOWN, true)
            .remove(KEY_PENDING_ORDER_ID)
            .remove(KEY_PENDING_PLAN_ID)
            .remove(KEY_PENDING_USER_ID)
            .remove(KEY_PENDING_TIMESTAMP)
            .apply()

        return p
    }

    /**
     * Unlike consumePendingOrderForAutoCheck, this also removes the shown flag; the last-order
     * keys remain.
     */
    fun clearPendingOrder() {
        prefs.edit()
            .remove(KEY_PENDING_ORDER_ID)
            .remove(KEY_PENDING_PLAN_ID)
            .remove(KEY_PENDING_USER_ID)
            .remove(KEY_PENDING_TIMESTAMP)
            .remove(KEY_PENDING_AUTO_SHOWN)
            .apply()
    }

    fun normalizePaymentUrl(rawUrl: String): String {
        var url = rawUrl.trim().replace("http://", "https://")
        // The payment host is rewritten to the zpc host, keeping the path. For example,
        // ".../pg/StartPay/A1" on the payment host becomes the same path on zpc.zarinpal.com.
        if (url.contains("payment.zarinpal.com/pg/StartPay/")) {
            url = url.replace("payment.zarinpal.com/pg/StartPay/", "zpc.zarinpal.com/pg/StartPay/")
        } else if (url.contains("payment.zarinpal.com")) {
            url = url.replace("payment.zarinpal.com", "zpc.zarinpal.com")
        }
        return url
    }

    fun openPaymentUrl(context: Context, paymentUrl: String): Boolean {
        // Both launch paths below use the normalised URL, so the rewrite applies whichever one
        // succeeds.
        val normalizedUrl = normalizePaymentUrl(paymentUrl)
        return try {
            val uri = Uri.parse(normalizedUrl)
            // The literals are ARGB values above Int.MAX_VALUE, so Kotlin types them as Long;
            // toInt gives the signed Int colour the builder expects.
            val customTabsColorScheme = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(0xFF16161C.toInt())
                .setNavigationBarColor(0xFF0D0D10.toInt())
                .build()
            
            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(customTabsColorScheme)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .build()
            
            // FLAG_ACTIVITY_NEW_TASK lets the tab start from a non-Activity context such as the
            // application context.
            customTabsIntent.intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            customTabsIntent.launchUrl(context, uri)
            true
        } catch (e: Exception) {
            // Any failure of the Custom Tab launch, such as no browser supporting it, falls back
            // to a plain ACTION_VIEW intent.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                true
            } catch (ex: Exception) {
                // Returns false only when both the Custom Tab and the plain intent fail to start.
                Log.e(TAG, "Failed to launch payment URL in browser", ex)
                false
            }
        }
    }

    /**
     * Checks if a JWT access token is expired or will expire within the specified bufferSeconds.
     */
    fun isJwtExpired(token: String?, bufferSeconds: Long = 60L): Boolean {
        // Expired means exp is at or before now plus bufferSeconds. A missing, blank or unreadable
        // token counts as expired, so callers treat "unknown" the same as "needs refresh".
        if (token.isNullOrBlank()) return true
        return try {
            val cleaned = token.trim().removePrefix("Bearer ").removePrefix("bearer ").trim()
            val parts = cleaned.split(".")
            // A JWT has header, payload and signature separated by dots; any other shape is
            // treated as expired.
            if (parts.size != 3) return true
            // JWT segments are base64url without padding, hence URL_SAFE and NO_PADDING. Only the
            // payload is decoded; the signature is not examined.
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
            val json = JSONObject(payload)
            val exp = json.optLong("exp", 0L)
            // A payload without a positive exp claim is treated as expired.
            if (exp <= 0L) return true
            val nowSeconds = System.currentTimeMillis() / 1000L
            // Example: exp = 1,000 and now = 950 seconds. With the default 60-second buffer, 1,000
            // <= 1,010, so the token counts as expired even though 50 seconds remain.
            exp <= (nowSeconds + bufferSeconds)
        } catch (e: Throwable) {
            // Any decode or JSON error counts as expired, so callers refresh rather than send a
            // token they cannot read.
            true
        }
    }

    /**
     * Safely extracts the Supabase User ID ("sub" claim) from the decoded JWT token payload.
     */
    fun extractUserIdFromJwt(token: String?): String? {
        // Parsed the same way as isJwtExpired but without any expiry check, so an expired token
        // still yields its user id; getCurrentUserId relies on this.
        if (token.isNullOrBlank()) return null
        return try {
            val cleaned = token.trim().removePrefix("Bearer ").removePrefix("bearer ").trim()
            val parts = cleaned.split(".")
            if (parts.size != 3) return null
            val payload = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
            val json = JSONObject(payload)
            val sub = json.optString("sub", "").trim()
            // A sub claim whose text is "null" is treated as absent.
            if (sub.isNotBlank() && sub != "null") sub else null
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Sanitizes and normalizes raw token string values.
     */
    internal fun cleanTokenString(raw: String?): String? {
        // Example: "  Bearer ab\r\ncd " becomes "ab" joined to "cd", i.e. "abcd". Line breaks are
        // removed anywhere in the string, not only at the ends.
        if (raw == null) return null
        val cleaned = raw.trim()
            .removePrefix("Bearer ")
            .removePrefix("bearer ")
            .trim()
            .replace("\r", "")
            .replace("\n", "")
        // Blank input, including a bare "Bearer ", gives null, so callers can chain with ?:.
        return if (cleaned.isNotBlank()) cleaned else null
    }

    private fun getStoredSessionJson(): String? {
        return try {
            // This is the same session file that refreshSupabaseSessionDirectRest writes, which is
            // how a REST refresh becomes visible to later token and user-id lookups.
            val sessionPrefs = context.getSharedPreferences("supabase_session", Context.MODE_PRIVATE)
            // current_session is preferred; a missing or blank value falls back to backup_session.
            val encryptedSessionJson = sessionPrefs.getString("current_session", null)?.takeIf { it.isNotBlank() }
                ?: sessionPrefs.getString("backup_session", null)?.takeIf { it.isNotBlank() }
                ?: return null
            // A blank decryption result becomes null, and any exception below returns null, so
            // callers only need a null check.
            SecurityUtils.decryptSensitiveData(encryptedSessionJson).takeIf { it.isNotBlank() }
        } catch (e: Throwable) {
            null
        }
    }

    fun getSupabaseAccessToken(): String? {
        // The SDK's current access token is tried first, then the token of its current session;
        // any SDK error counts as no token.
        val sdkToken = try {
            SupabaseClient.client.auth.currentAccessTokenOrNull()
                ?: SupabaseClient.client.auth.currentSessionOrNull()?.accessToken
        } catch (e: Throwable) {
            null
        }

        val cleanedSdkToken = cleanTokenString(sdkToken)
        // A 5-second buffer is used here; a token with less time left falls through to the disk
        // copy.
        if (!cleanedSdkToken.isNullOrBlank() && !isJwtExpired(cleanedSdkToken, 5L)) {
            return cleanedSdkToken
        }

        // Fallback to the encrypted persisted session
        val sessionJson = getStoredSessionJson()
        // Both camelCase and snake_case field names are accepted, matching the two spellings the
        // REST refresh writes.
        val diskToken = try {
            if (!sessionJson.isNullOrBlank()) {
                val json = JSONObject(sessionJson)
                val tkn = json.optString("accessToken", "").ifBlank { json.optString("access_token", "") }
                cleanTokenString(tkn)
            } else null
        } catch (e: Throwable) {
            null
        }

        // The disk token wins only when it is still valid and the SDK token was not.
        if (!diskToken.isNullOrBlank() && !isJwtExpired(diskToken, 5L)) {
            return diskToken
        }

        // When neither token is valid, an expired SDK token is still preferred over an expired
        // disk token. Callers must therefore re-check expiry themselves.
        return cleanedSdkToken ?: diskToken
    }

    // Mutex to queue concurrent token refreshes
    private val tokenMutex = Mutex()

    /**
     * Returns the Supabase access token (JWT), refreshing it through bounded steps if it is expired,
     * near expiration or [forceRefresh] is set. Falls back to the best available token candidate, or null.
     */
    suspend fun getFreshSupabaseAccessToken(fallbackToken: String? = null, forceRefresh: Boolean = false): String? {
        // Everything runs on Dispatchers.IO because the steps below do blocking preference,
        // database and HTTP work.
        return withContext(Dispatchers.IO) {
            // A caller-supplied token takes precedence over the stored ones in the fast path and
            // in the re-read under the lock.
            val initialFast = cleanTokenString(fallbackToken) ?: getSupabaseAccessToken()

            // Fast-path: reuse valid token without any redundant refresh/lock
            if (!forceRefresh && !initialFast.isNullOrBlank() && !isJwtExpired(initialFast, 60L)) {
                // A valid token is returned without touching the mutex, so ordinary calls never
                // wait behind a refresh in progress.
                return@withContext initialFast
            }

            // Queue parallel token refresh calls inside a single refresh transaction
            tokenMutex.lock()
            // The lock is taken before this try, so the finally only unlocks a held lock. Every
            // return@withContext below passes through it. The bounded steps can add up to several
            // seconds, during which other callers queue.
            try {
                // Re-read token inside mutex queue in case it was already successfully refreshed by another thread
                val currentToken = cleanTokenString(fallbackToken) ?: getSupabaseAccessToken()
                // Second check under the lock: a caller that queued behind a successful refresh
                // finds the new token here and returns without refreshing again.
                if (!forceRefresh && !currentToken.isNullOrBlank() && !isJwtExpired(currentToken, 60L)) {
                    return@withContext currentToken
                }

                // First: bounded best effort wait for the SDK session.
                try {
                    // withTimeoutOrNull returns null instead of throwing when the 1,500 ms bound
                    // passes, and the inner catches swallow SDK errors, so this step cannot fail
                    // the call.
                    withTimeoutOrNull(1500L) {
                        try { SupabaseClient.client.auth.awaitInitialization() } catch (_: Throwable) {}
                        try { SupabaseClient.client.auth.currentUserOrNull() } catch (_: Throwable) {}
                    }
                } catch (_: Throwable) {
                }

                // After the wait the stored token is preferred over the caller's, since the SDK
                // may have loaded a newer session in the meantime.
                val storedATAfterWait = getSupabaseAccessToken() ?: cleanTokenString(fallbackToken)

                // If still looks valid and not forcing, keep going best effort.
                if (!forceRefresh && !storedATAfterWait.isNullOrBlank() && !isJwtExpired(storedATAfterWait, 60L)) {
                    // Skipped when forceRefresh is set, so a forced call always reaches the
                    // refresh steps.
                    return@withContext storedATAfterWait
                }

                // Second: recover refresh token from encrypted session cache.
                val storedSessionJson = getStoredSessionJson()
                // The refresh token is read once here and reused by both the SDK fallback and the
                // direct REST step. A missing or unparsable session gives "".
                val storedRefreshToken = try {
                    if (!storedSessionJson.isNullOrBlank()) {
                        val json = JSONObject(storedSessionJson)
                        json.optString("refreshToken", "").ifBlank { json.optString("refresh_token", "") }.trim()
                    } else ""
                } catch (_: Throwable) {
                    ""
                }

                // Third: bounded session refresh
                try {
                    // Within 4,500 ms: refreshCurrentSession is tried first. On failure,
                    // refreshSession with the stored refresh token is tried when one exists, and
                    // refreshCurrentSession once more otherwise or after that fails. Every error
                    // is swallowed.
                    withTimeoutOrNull(4500L) {
                        try {
                            SupabaseClient.client.auth.refreshCurrentSession()
                        } catch (_: Throwable) {
                            if (storedRefreshToken.isNotBlank()) {
                                try {
                                    SupabaseClient.client.auth.refreshSession(storedRefreshToken)
                                } catch (_: Throwable) {
                                    try {
                                        SupabaseClient.client.auth.refreshCurrentSession()
                                    } catch (_: Throwable) {
                                    }
                                }
                            } else {
                                try {
                                    SupabaseClient.client.auth.refreshCurrentSession()
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Notice during bounded session refresh: ${e.message}")
                }

                // Needs at least 10 seconds of remaining life, stricter than the 5-second buffer
                // inside getSupabaseAccessToken, which can itself return an expired token.
                var afterRefreshSdk = getSupabaseAccessToken()
                if (!afterRefreshSdk.isNullOrBlank() && !isJwtExpired(afterRefreshSdk, 10L)) {
                    return@withContext afterRefreshSdk
                }

                // Fourth: try direct REST refresh using stored refresh token.
                if (storedRefreshToken.isNotBlank()) {
                    try {
                        // The REST refresh blocks on its own 4.5-second connect and read timeouts.
                        // Its I/O exceptions are caught below, so failure just moves on to the
                        // next step.
                        val restToken = refreshSupabaseSessionDirectRest(storedRefreshToken)
                        if (!restToken.isNullOrBlank() && !isJwtExpired(restToken, 10L)) {
                            return@withContext restToken
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Direct REST token refresh notice: ${e.message}")
                    }
                }

                // Fifth: Silent Background Re-authentication if refresh tokens are dead or corrupted!
                try {
                    // Last refresh step: when an email is known from the cached user or the SDK, a
                    // local user record with a stored password is used for an email sign-in.
                    val sessionManager = UserSessionManager(context)
                    val cachedUser = sessionManager.getCachedUser()
                    val activeEmail = cachedUser?.email?.takeIf { it.isNotBlank() }
                        ?: try {
                            SupabaseClient.client.auth.currentUserOrNull()?.email
                        } catch (_: Throwable) {
                            null
                        }

                    if (!activeEmail.isNullOrBlank()) {
                        val db = AppDatabase.getDatabase(context)
                        val storedUser = db.userDao().getUserByEmail(activeEmail)
                        val storedPassword = storedUser?.passwordHash ?: ""
                        // A stored value starting with "v2$", or exactly 64 hexadecimal
                        // characters, is classed as a placeholder and not used for sign-in.
                        val isPlaceholder = storedPassword.startsWith("v2$") ||
                                (storedPassword.length == 64 &&
                                        storedPassword.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })

                        if (storedUser != null && storedPassword.isNotBlank() && !isPlaceholder) {
                            Log.i(TAG, "Attempting silent background re-authentication to restore expired Supabase session...")
                            // The sign-in is bounded to 3,500 ms and its errors are swallowed, so
                            // the user-id check that follows decides whether it took effect.
                            withTimeoutOrNull(3500L) {
                                try {
                                    SupabaseClient.client.auth.signInWith(io.github.jan.supabase.auth.providers.builtin.Email) {
                                        email = storedUser.email
                                        password = storedPassword
                                    }
                                } catch (_: Throwable) {}
                            }
                            // Sync the local session cache on success
                            val refreshedUserId = SupabaseClient.client.auth.currentUserOrNull()?.id
                            // On a signed-in user the local session is saved with the new id and
                            // the cached name, email and phone from the database row.
                            if (!refreshedUserId.isNullOrBlank()) {
                                sessionManager.saveSession(
                                    userId = refreshedUserId,
                                    fullName = storedUser.fullName,
                                    email = storedUser.email,
                                    phoneNumber = storedUser.phoneNumber
                                )
                            }
                            // This value heads the last-resort chain below and is returned even if
                            // still expired. When it is null, the chain takes the first non-null
                            // of storedATAfterWait, currentToken, initialFast and fallbackToken.
                            afterRefreshSdk = getSupabaseAccessToken()
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Silent background re-authentication notice: ${e.message}")
                }

                // Last resort: return the best available token candidate
                cleanTokenString(
                    afterRefreshSdk ?: storedATAfterWait ?: currentToken ?: initialFast ?: fallbackToken
                )
            } finally {
                // Released on every exit path, including the early returns and any exception from
                // the steps above.
                tokenMutex.unlock()
            }
        }
    }

    /**
     * Refreshes the Supabase session via a direct HTTP REST request.
     * Returns the fresh access token and updates the encrypted session storage.
     */
    private fun refreshSupabaseSessionDirectRest(refreshToken: String): String? {
        // Performs the standard refresh_token grant against the Supabase auth endpoint and
        // persists the result. It runs synchronously and returns null for a blank refresh token, a
        // non-2xx status or a response without an access token; I/O errors propagate to the
        // caller.
        val cleanRefresh = refreshToken.trim()
        if (cleanRefresh.isBlank()) return null

        // The grant type is sent in the query, as the token endpoint expects, while the refresh
        // token goes in the JSON body.
        val endpoint = "${SupabaseClient.SUPABASE_URL}/auth/v1/token?grant_type=refresh_token"
        val url = URL(endpoint)
        val bodyJson = JSONObject().apply {
            put("refresh_token", cleanRefresh)
        }.toString()
        val bodyBytes = bodyJson.toByteArray(Charsets.UTF_8)

        // The apikey header carries the project key that the auth endpoint requires alongside the
        // body.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 4500
            readTimeout = 4500
            doInput = true
            doOutput = true
            setRequestProperty("apikey", SupabaseClient.SUPABASE_KEY)
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            // Fixed-length mode needs the exact byte count, so the UTF-8 byte array size is used,
            // not the string length.
            setFixedLengthStreamingMode(bodyBytes.size)
        }

        try {
            // Writing the body before reading responseCode sends the request; use closes the
            // output stream afterwards.
            conn.outputStream.use { os ->
                os.write(bodyBytes)
                os.flush()
            }

            val code = conn.responseCode
            // Any non-2xx status, including an invalid or reused refresh token, gives null without
            // reading the body.
            if (code !in 200..299) {
                return null
            }

            val responseText = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
            val jsonResp = JSONObject(responseText)

            val newAccessToken = jsonResp.optString("access_token", "")
                .ifBlank { jsonResp.optString("accessToken", "") }
                .let { cleanTokenString(it) }

            // When the response carries no new refresh token, the one just used is kept.
            val newRefreshToken = jsonResp.optString("refresh_token", "")
                .ifBlank { jsonResp.optString("refreshToken", cleanRefresh) }
                .trim()

            if (newAccessToken.isNullOrBlank()) return null

            // Securely persist updated session to local SharedPreferences storage
            val prefs = context.getSharedPreferences("supabase_session", Context.MODE_PRIVATE)
            // The update is merged into the existing session JSON so its other fields, such as the
            // user object, survive. With no stored session, or one that fails to parse, the
            // response body becomes the base.
            val oldJsonStr = getStoredSessionJson()
            val oldJson = try {
                if (!oldJsonStr.isNullOrBlank()) JSONObject(oldJsonStr) else JSONObject(responseText)
            } catch (e: Throwable) {
                JSONObject(responseText)
            }
            
            // Both spellings are written because getSupabaseAccessToken and
            // getFreshSupabaseAccessToken accept either.
            oldJson.put("access_token", newAccessToken)
            oldJson.put("accessToken", newAccessToken)
            if (newRefreshToken.isNotBlank()) {
                oldJson.put("refresh_token", newRefreshToken)
                oldJson.put("refreshToken", newRefreshToken)
            }

            // The same ciphertext goes to current_session and backup_session, so
            // getStoredSessionJson finds the new tokens whichever key it reads.
            val encryptedSession = SecurityUtils.encryptSensitiveData(oldJson.toString())
            prefs.edit()
                .putString("current_session", encryptedSession)
                .putString("backup_session", encryptedSession)
                .apply()

            // The sub claim of the new token is cached as the Supabase user id; a failure here
            // does not affect the returned token.
            extractUserIdFromJwt(newAccessToken)?.takeIf { it.isNotBlank() }?.let {
                try { UserSessionManager(context).cacheSupabaseUserId(it) } catch (_: Throwable) {}
            }

            return newAccessToken
        } finally {
            try {
                // Disconnect runs even on early returns and exceptions; its own errors are
                // ignored.
                conn.disconnect()
            } catch (_: Exception) {}
        }
    }

    /**
     * Sources are tried from most to least live: SDK user or session, then the session file, then
     * the token's sub claim, then the id cached by UserSessionManager. Any exception gives null.
     */
    fun getCurrentUserId(): String? {
        // Prefer live auth sources
        val sdkUserId = try {
            SupabaseClient.client.auth.currentUserOrNull()?.id
                ?: SupabaseClient.client.auth.currentSessionOrNull()?.user?.id
        } catch (e: Throwable) {
            null
        }
        // An SDK id is trimmed and returned before any disk read.
        if (!sdkUserId.isNullOrBlank()) return sdkUserId.trim()

        // Secondary: read the encrypted cached Supabase session
        return try {
            val sessionJson = getStoredSessionJson()
            val diskUserId = if (!sessionJson.isNullOrBlank()) {
                val json = JSONObject(sessionJson)
                val userObj = json.optJSONObject("user")
                val id = userObj?.optString("id", "")?.trim()
                // The user object's id is preferred; without one, the sub claim of the stored
                // access token is used.
                if (!id.isNullOrBlank() && id != "null") id else {
                    val tkn = json.optString("accessToken", "").ifBlank { json.optString("access_token", "") }
                    extractUserIdFromJwt(tkn)
                }
            } else null
            if (!diskUserId.isNullOrBlank()) return diskUserId

            // Tertiary: read from expired/fallback token string itself
            val fallbackToken = getSupabaseAccessToken()
            if (!fallbackToken.isNullOrBlank()) {
                val tokenUserId = extractUserIdFromJwt(fallbackToken)
                if (!tokenUserId.isNullOrBlank()) return tokenUserId
            }

            // Last resort: the Supabase user id cached by the session manager
            try {
                val cachedUserId = UserSessionManager(context).getCachedSupabaseUserId()?.trim()
                // The cached id is rejected when it is "0", "null" or starts with "usr_", matching
                // the filter in getSubscription.
                if (!cachedUserId.isNullOrBlank() && cachedUserId != "0" && cachedUserId != "null" && !cachedUserId.startsWith("usr_")) {
                    return cachedUserId
                }
            } catch (_: Throwable) {}

            null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Extracts the checkout code from the checkout response, or from the query of its checkout URL.
     */
    fun extractCheckoutCodeFromResponse(json: JSONObject): String? {
        // checkout_code is read from the root first, then from the data object.
        val raw = json.optString("checkout_code", "").trim()
            .ifBlank { json.optJSONObject("data")?.optString("checkout_code", "")?.trim() ?: "" }
        
        // Only codes of at least 16 characters are accepted directly. A shorter code such as "abc"
        // is ignored in favour of the one inside checkout_url, and with no URL the result is null.
        if (raw.length >= 16) return raw

        val rawUrl = json.optString("checkout_url", "").trim()
            .ifBlank { json.optJSONObject("data")?.optString("checkout_url", "")?.trim() ?: "" }
        
        // checkout_url is read with the same root-then-data order as the code.
        if (rawUrl.isNotBlank()) {
            try {
                // getQueryParameter throws for non-hierarchical URIs, so that case is caught and
                // handled by the regex below.
                val extracted = Uri.parse(rawUrl).getQueryParameter("checkout_code")?.trim()
                if (!extracted.isNullOrBlank()) return extracted
            } catch (_: Throwable) {}

            // Direct regex fallback for URLs the parser can't read
            val matcher = Regex("[?&]checkout_code=([a-zA-Z0-9_-]+)").find(rawUrl)
            // The regex accepts only letters, digits, "_" and "-". For
            // "…/pay?x=1&checkout_code=Ab_9-z" it returns "Ab_9-z".
            if (matcher != null) {
                return matcher.groupValues[1]
            }
        }
        return null
    }

    /** The current access token, refreshed when it is missing or about to expire; null without a session. */
    suspend fun getCurrentAccessTokenOrNull(): String? = getFreshSupabaseAccessToken()

    /** Creates a checkout session for the signed-in user; a 401 refreshes the token and retries once. */
    suspend fun createSubscriptionSessionAndRefresh(authToken: String?): Result<WpCheckoutSessionCreateResult> =
        createCheckoutSession(authToken = authToken)

    /**
     * Delegates to createCheckoutSessionRequest on the IO dispatcher, passing the token and
     * optional plan.
     */
    suspend fun createCheckoutSession(
        authToken: String? = null,
        planId: String? = null
    ): Result<WpCheckoutSessionCreateResult> = withContext(Dispatchers.IO) {
        createCheckoutSessionRequest(authToken, planId)
    }

    /**
     * Delegates to createPaymentRequest with the token and plan on the IO dispatcher.
     */
    suspend fun createPayment(
        userId: String = "",
        planId: String,
        authToken: String? = null
    ): Result<WpPaymentCreateResult> = withContext(Dispatchers.IO) {
        createPaymentRequest(authToken, planId)
    }

    /**
     * Delegates to checkPaymentStatusRequest with the token and order id on the IO dispatcher.
     */
    suspend fun checkPaymentStatus(
        orderId: String,
        userId: String,
        authToken: String? = null
    ): Result<WpPaymentStatusResult> = withContext(Dispatchers.IO) {
        checkPaymentStatusRequest(authToken, orderId)
    }

    suspend fun getSubscription(
        userId: String? = null,
        authToken: String? = null
    ): Result<WpSubscriptionResult> = withContext(Dispatchers.IO) {
        // One try covers every step. A socket timeout becomes a localized timeout failure and any
        // other exception is returned as the failure itself.
        try {
            // 1) Acquire Supabase auth token — only apply token refresh when missing/stale
            val initialToken = cleanTokenString(authToken)
            // The caller's token is used as is when it has more than 60 seconds left; otherwise
            // getFreshSupabaseAccessToken gets it as the fallback candidate.
            val isMissingOrStale = initialToken.isNullOrBlank() || isJwtExpired(initialToken, 60L)
            val resolvedToken: String? = if (!isMissingOrStale) {
                initialToken
            } else {
                // The result can still be expired. The next line drops any token past exp with a
                // zero buffer, and requests then go out without Authorization, identified only by
                // user_id.
                getFreshSupabaseAccessToken(initialToken, false)
            }

            // Ensure we only use valid tokens (or null if token is expired/invalid, falling back to persistent identifiers)
            var activeJwtToken = if (resolvedToken != null && !isJwtExpired(resolvedToken, 0L)) resolvedToken else null

            // 2) Resolve user identifier(s) robustly
            var tokenUserId = extractUserIdFromJwt(activeJwtToken) ?: extractUserIdFromJwt(resolvedToken)
            
            // UserSessionManager is optional here: a failure to construct it or read from it only
            // removes candidates.
            val sessionManager = try { UserSessionManager(context) } catch (_: Throwable) { null }
            // A user id read from a token is cached for getCurrentUserId's last-resort lookup.
            if (!tokenUserId.isNullOrBlank() && sessionManager != null) {
                try { sessionManager.cacheSupabaseUserId(tokenUserId) } catch (_: Throwable) {}
            }

            val cachedUser = try { sessionManager?.getCachedUser() } catch (_: Throwable) { null }
            val cachedSupabaseUserId = try { sessionManager?.getCachedSupabaseUserId() } catch (_: Throwable) { null }
            val persistentDeviceId = try { prefs.getString("persistent_device_user_id", null) } catch (_: Throwable) { null }

            // LinkedHashSet keeps insertion order and drops duplicates. The candidates therefore
            // rank as token id, current user id, caller's userId, cached Supabase id, email, phone
            // and device id, with each value counted once.
            val candidates = LinkedHashSet<String>()
            fun addCandidate(raw: String?) {
                val value = raw?.trim()
                // The same sentinels as getCurrentUserId are rejected, plus "user_default".
                if (!value.isNullOrBlank() && value != "0" && value != "null" && value != "user_default" && !value.startsWith("usr_")) {
                    candidates.add(value)
                }
            }

            addCandidate(tokenUserId)
            addCandidate(getCurrentUserId())
            addCandidate(userId)
            addCandidate(cachedSupabaseUserId)
            addCandidate(cachedUser?.email)
            addCandidate(cachedUser?.phoneNumber)
            addCandidate(persistentDeviceId)

            // The token's user id is used directly even when it came from an expired token,
            // bypassing the candidate filter. Otherwise the first accepted candidate is used.
            val primaryCandidate = tokenUserId ?: candidates.firstOrNull()

            // Fails only when there is neither an identifier nor a usable token.
            if (primaryCandidate.isNullOrBlank() && activeJwtToken.isNullOrBlank()) {
                return@withContext Result.failure(
                    IllegalStateException("برای مشاهده وضعیت اشتراک، ورود به حساب کاربری الزامی است.")
                )
            }

            // Sends one GET and returns the status code, content type and trimmed body. Error
            // bodies are read too, so the caller can still parse a JSON error.
            fun executeSubGetForUser(userId: String?, token: String?, tokenInQuery: Boolean): Triple<Int, String, String> {
                val jwtUserId = extractUserIdFromJwt(token)
                val effectiveUserId = if (!token.isNullOrBlank() && !jwtUserId.isNullOrBlank()) jwtUserId else userId
                
                val queryParams = mutableListOf<String>()
                if (!effectiveUserId.isNullOrBlank()) {
                    queryParams.add("user_id=${URLEncoder.encode(effectiveUserId, "UTF-8")}")
                }
                // The query token is added only on retries; the first attempt relies on the
                // Authorization header.
                if (tokenInQuery && !token.isNullOrBlank()) {
                    queryParams.add("token=${URLEncoder.encode(token, "UTF-8")}")
                }
                val queryStr = if (queryParams.isNotEmpty()) "?" + queryParams.joinToString("&") else ""
                val endpoint = "${getBaseUrl()}/wp-json/vakilino/v1/subscription$queryStr"
                val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 6_000
                    readTimeout = 8_000
                    instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 VakilinoApp/1.0")
                    // Tokens longer than 8,000 characters are not put in the header.
                    if (!token.isNullOrBlank() && token.length <= 8000) {
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                }
                try {
                    val code = conn.responseCode
                    val contentType = conn.contentType ?: ""
                    val stream = try {
                        // Non-2xx statuses are read from errorStream. When getting inputStream
                        // throws, errorStream is tried instead.
                        if (code in 200..299) conn.inputStream else conn.errorStream
                    } catch (e: Exception) {
                        conn.errorStream
                    }
                    // errorStream can be null, in which case the body is "".
                    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim() ?: ""
                    return Triple(code, contentType, text)
                } finally {
                    try { conn.disconnect() } catch (_: Exception) {}
                }
            }

            fun parseSubscriptionJson(text: String, defaultUserId: String?): WpSubscriptionResult? {
                // Anything that is not a JSON object, including a top-level array, gives null.
                val json = try { JSONObject(text) } catch (e: Exception) { return null }
                // A data wrapper is unwrapped when present; otherwise the root is treated as the
                // data object.
                val dataObj = json.optJSONObject("data") ?: json
                // The subscription object is looked up in data, then the root, under two names,
                // falling back to the data object itself.
                val subObj = dataObj.optJSONObject("subscription")
                    ?: json.optJSONObject("subscription")
                    ?: dataObj.optJSONObject("user_subscription")
                    ?: json.optJSONObject("user_subscription")
                    ?: dataObj

                // Without a success flag or any known active or end-date field the body is not
                // treated as a subscription, and null lets the caller try other paths.
                val hasSignal = optFlexibleBoolean(json, arrayOf("success", ""), false) ||
                        optFlexibleBoolean(dataObj, arrayOf("success", ""), false) ||
                        json.has("active") || json.has("is_active") || json.has("subscription_active") ||
                        dataObj.has("active") || dataObj.has("is_active") || dataObj.has("subscription_active") ||
                        subObj.has("active") || subObj.has("is_active") || subObj.has("end_date") || subObj.has("subscription_end")

                if (!hasSignal) return null

                // Each field is looked up in the subscription object, then the data object, then
                // the root, under several names.
                val rawPlan = optCleanString(subObj, "plan", "plan_id", "plan_type", "subscription_plan")
                    ?: optCleanString(dataObj, "plan", "plan_id", "plan_type", "subscription_plan")
                    ?: optCleanString(json, "plan", "plan_id", "plan_type", "subscription_plan")
                
                val rawStart = optCleanString(subObj, "start_date", "subscription_start", "started_at", "created_at")
                    ?: optCleanString(dataObj, "start_date", "subscription_start", "started_at", "created_at")
                    ?: optCleanString(json, "start_date", "subscription_start", "started_at", "created_at")
                
                val rawEnd = optCleanString(subObj, "end_date", "subscription_end", "expires_at", "expire_date", "expiry_date", "valid_until")
                    ?: optCleanString(dataObj, "end_date", "subscription_end", "expires_at", "expire_date", "expiry_date", "valid_until")
                    ?: optCleanString(json, "end_date", "subscription_end", "expires_at", "expire_date", "expiry_date", "valid_until")
                
                // Nested defaults give the same precedence: the subscription's remaining_days,
                // else data's, else the root's, else 0.
                val daysLeft = subObj.optLong("remaining_days", dataObj.optLong("remaining_days", json.optLong("remaining_days", 0L)))
                val status = (optCleanString(subObj, "status", "subscription_status", "state")
                    ?: optCleanString(dataObj, "status", "subscription_status", "state")
                    ?: optCleanString(json, "status", "subscription_status", "state")
                    ?: "").lowercase()

                // With no end date, endTimeMillis is 0, which never counts as after now.
                val endTimeMillis = if (!rawEnd.isNullOrBlank()) SubscriptionManager.getInstance(context).parseIsoTimestamp(rawEnd) else 0L
                val isEndAfterNow = endTimeMillis > System.currentTimeMillis()

                // Active if any signal says so. Example:
                // {"success":true,"data":{"remaining_days":5}} has no flags, no status and no end
                // date, but remaining_days 5 makes it active.
                val isActive = optFlexibleBoolean(subObj, arrayOf("active", "is_active", "subscription_active", "has_subscription"), false) ||
                               optFlexibleBoolean(dataObj, arrayOf("active", "is_active", "subscription_active", "has_subscription"), false) ||
                               optFlexibleBoolean(json, arrayOf("active", "is_active", "subscription_active", "has_subscription"), false) ||
                               status in setOf("active", "paid", "completed", "valid") || 
                               isEndAfterNow ||
                               daysLeft > 0L

                // The response's user_id wins; otherwise the id the request was made for is
                // reported.
                val resolvedUser = optCleanString(subObj, "user_id") ?: optCleanString(dataObj, "user_id") ?: optCleanString(json, "user_id") ?: (defaultUserId ?: "")

                return WpSubscriptionResult(
                    success = true,
                    userId = resolvedUser,
                    isActive = isActive,
                    planId = rawPlan,
                    startDate = rawStart,
                    endDate = rawEnd,
                    remainingDays = daysLeft
                )
            }

            // Attempt 1: JWT in Authorization header
            var (code, contentType, raw) = executeSubGetForUser(primaryCandidate, activeJwtToken, false)

            // Attempt 2: If token is rejected, retry with token appended in query string
            if ((code == 401 || code == 403) && !activeJwtToken.isNullOrBlank()) {
                // Second attempt: the same request with the token also in the query string, used
                // only on 401 or 403 when a token exists.
                val resQuery = executeSubGetForUser(primaryCandidate, activeJwtToken, true)
                code = resQuery.first
                contentType = resQuery.second
                raw = resQuery.third
            }

            // Attempt 3: If still unauthorized, request a fresh JWT from SDK and retry once more
            if ((code == 401 || code == 403)) {
                // Third attempt on a remaining 401 or 403, whether or not a token was sent.
                try {
                    val oldToken = activeJwtToken
                    // forceRefresh skips every "still valid" shortcut in
                    // getFreshSupabaseAccessToken and runs its refresh steps.
                    val refreshed = getFreshSupabaseAccessToken(null, true)
                    // The request is repeated only with an unexpired token that differs from the
                    // one already rejected.
                    if (!refreshed.isNullOrBlank() && !isJwtExpired(refreshed, 0L) && refreshed != oldToken) {
                        activeJwtToken = refreshed
                        val freshUserFromToken = extractUserIdFromJwt(refreshed)
                        if (freshUserFromToken != null) {
                            tokenUserId = freshUserFromToken
                        }
                        // The refreshed token's own user id is sent when it has one.
                        val resRe = executeSubGetForUser(tokenUserId ?: primaryCandidate, refreshed, true)
                        code = resRe.first
                        contentType = resRe.second
                        raw = resRe.third
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "getSubscription token refresh retry failed: ${e.message}")
                }
            }

            // Treated as JSON when the body starts like JSON or the server declares
            // application/json.
            val isJson = raw.startsWith("{") || raw.startsWith("[") || contentType.contains("application/json", ignoreCase = true)

            var parsedResult: WpSubscriptionResult? = null
            if (isJson) {
                parsedResult = parseSubscriptionJson(raw, primaryCandidate)
            }

            // 4) If WordPress does not recognize a paid subscription (e.g. trying to override a hanging payment),
            // auto-verify both the last pending order AND the last successful order persisted on the device!
            if (parsedResult == null || !parsedResult.isActive) {
                // First, create a checkout session with the active token, then retry the subscription request once.
                if (!activeJwtToken.isNullOrBlank()) {
                    // With a usable token, a checkout session is created before the subscription
                    // request is repeated with the token in the query.
                    val checkoutCreated = try {
                        createCheckoutSession(authToken = activeJwtToken)
                        true
                    } catch (_: Exception) {
                        false
                    }

                    if (checkoutCreated) {
                        try {
                            val idempotentUserId = tokenUserId ?: primaryCandidate
                            val retryResults = executeSubGetForUser(idempotentUserId, activeJwtToken, true)
                            if (retryResults.first in 200..299) {
                                val retryRaw = retryResults.third
                                val retryIsJson = retryRaw.startsWith("{") || retryRaw.startsWith("[")
                                if (retryIsJson) {
                                    val retryParsed = parseSubscriptionJson(retryRaw, idempotentUserId)
                                    // The repeat replaces the first result only when it reports an
                                    // active subscription, or when the first response gave nothing
                                    // parseable.
                                    if (retryParsed != null && (retryParsed.isActive || parsedResult == null)) {
                                        code = retryResults.first
                                        contentType = retryResults.second
                                        raw = retryRaw
                                        parsedResult = retryParsed
                                    }
                                }
                            }
                        } catch (_: Exception) {}
                    }
                }

                if (parsedResult == null || !parsedResult.isActive) {
                    // The pending order and the last order are deduplicated by id, so an order
                    // that is both is verified only once, pending first.
                    val orphanCheckOrders = listOfNotNull(getPendingOrder(), getLastOrderInfo()).distinctBy { it.orderId }
                    for (info in orphanCheckOrders) {
                        if (info.orderId.isBlank()) continue
                        try {
                            // The same user id precedence is used as for the subscription request;
                            // the order's stored user id is the final fallback.
                            val orphanCheckUserId = tokenUserId ?: primaryCandidate ?: info.userId
                            val verResult = checkPaymentStatus(
                                info.orderId,
                                orphanCheckUserId,
                                activeJwtToken
                            ).getOrNull()
                            // A "paid" status, which checkPaymentStatusRequest maps from states
                            // such as verified or completed, or an active subscription flag counts
                            // as proof.
                            if (verResult != null && (verResult.paymentStatus == "paid" || verResult.subscriptionActive)) {
                                val finalEffectiveUserId = tokenUserId ?: primaryCandidate ?: info.userId
                                // The result is built from the order: the plan falls back from the
                                // status response to the stored plan to "monthly", and
                                // remainingDays is set to 30.
                                parsedResult = WpSubscriptionResult(
                                    success = true,
                                    userId = finalEffectiveUserId,
                                    isActive = true,
                                    planId = verResult.planId.ifBlank { info.planId.ifBlank { "monthly" } },
                                    startDate = null,
                                    endDate = verResult.subscriptionEnd,
                                    remainingDays = 30L
                                )
                                // Stops at the first verified order, so the pending order wins
                                // over the last order when both verify.
                                break
                            }
                        } catch (_: Exception) {}
                    }
                }
            }

            // A parsed result is returned even when inactive, so an inactive subscription is a
            // success with isActive false.
            if (parsedResult != null) {
                return@withContext Result.success(parsedResult)
            }

            // Non-JSON bodies, such as HTML from a redirect or a firewall page, become a localized
            // failure chosen by status code.
            if (!isJson) {
                Log.w(TAG, "getSubscription received non-JSON response [${code}, contentType=${contentType}]")
                // Example: a 302 maps to the 3xx message, 401 or 403 to the access message, 503 to
                // the 5xx message, and anything else to the generic message with its code.
                val msg = when {
                    code in 300..399 -> "پاسخ ریدایرکت از سرور دریافت شد (کد $code)."
                    code == 401 || code == 403 -> "دسترسی غیرمجاز یا انقضای نشست کاربری ($code)."
                    code in 500..599 -> "خطای موقت در سرور وردپرس ($code)."
                    else -> "پاسخ نامعتبر با کد $code از سرور دریافت شد."
                }
                return@withContext Result.failure(Exception(msg))
            }

            // A JSON body that gave no result uses its "error" field. A body that fails to parse
            // as an object, such as a top-level array, gets the default message.
            val errorMsg = try {
                JSONObject(raw).optString("error", "خطا در دریافت وضعیت اشتراک")
            } catch (e: Exception) {
                "خطا در دریافت وضعیت اشتراک"
            }
            Result.failure(Exception(errorMsg))
        } catch (e: SocketTimeoutException) {
            // Connect or read timeouts from any request above land here.
            Log.w(TAG, "getSubscription request timed out (server slow/unreachable)")
            Result.failure(Exception("مهلت زمان اتصال به سرور وکیلینو به پایان رسید (Timeout)."))
        } catch (e: Exception) {
            // Other exceptions, such as unknown host or malformed URL, are returned unchanged as
            // the failure.
            Log.w(TAG, "getSubscription network error: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Fetches the plan list with one GET. It needs a JSON object whose success flag is true, and
     * returns the plans array mapped to WpPlanItem.
     */
    suspend fun getPlans(): Result<List<WpPlanItem>> = withContext(Dispatchers.IO) {
        try {
            val endpoint = "${getBaseUrl()}/wp-json/vakilino/v1/plans"
            val url = URL(endpoint)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6_000
                readTimeout = 6_000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                // A plain app User-Agent is sent here, unlike the browser-style one used by the
                // subscription and status requests.
                setRequestProperty("User-Agent", "VakilinoApp/1.0 (Android)")
            }

            val code = conn.responseCode
            val contentType = conn.contentType ?: ""
            // Error bodies are read as well, so a JSON error still gets past the JSON check.
            val stream = try {
                if (code in 200..299) conn.inputStream else conn.errorStream
            } catch (e: Exception) {
                conn.errorStream
            }
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim() ?: ""

            // The same JSON check as getSubscription: a JSON-like start of the body or an
            // application/json content type.
            val isJson = body.startsWith("{") || body.startsWith("[") || contentType.contains("application/json", ignoreCase = true)
            if (!isJson) {
                Log.w(TAG, "getPlans received non-JSON response [${code}, contentType=${contentType}]")
                return@withContext Result.failure(Exception("پاسخ نامعتبر هنگام دریافت پلن‌ها (کد $code)."))
            }

            // A top-level array passes the JSON check but fails here, giving the format-error
            // failure.
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                Log.w(TAG, "getPlans failed to parse JSON [${code}]: ${e.message}")
                return@withContext Result.failure(Exception("قالب لیست پلن‌ها نامعتبر است."))
            }

            // optBoolean accepts a boolean true or the string "true"; anything else, including a
            // missing flag, is a failure.
            if (json.optBoolean("success", false)) {
                val plansArray = json.optJSONArray("plans") ?: JSONArray()
                val plans = mutableListOf<WpPlanItem>()
                for (i in 0 until plansArray.length()) {
                    // getJSONObject throws for an element that is not an object, which turns the
                    // whole call into a failure through the outer catch.
                    val item = plansArray.getJSONObject(i)
                    // Missing fields default to an empty id and title, 1 month, price 0 and active
                    // true.
                    plans.add(
                        WpPlanItem(
                            id = item.optString("id", ""),
                            title = item.optString("title", ""),
                            durationMonths = item.optInt("duration_months", 1),
                            price = item.optLong("price", 0L),
                            isActive = item.optBoolean("active", true)
                        )
                    )
                }
                Result.success(plans)
            } else {
                Result.failure(Exception("خطا در دریافت پلن‌ها"))
            }
        } catch (e: SocketTimeoutException) {
            Log.w(TAG, "getPlans timed out (server slow/unreachable)")
            Result.failure(Exception("مهلت زمان دریافت پلن‌ها به پایان رسید (Timeout)."))
        } catch (e: Exception) {
            Log.w(TAG, "getPlans network error: ${e.message}")
            Result.failure(e)
        }
    }
}

/**
 * Queries one order's payment state. It tries the token in the header, then in the query, then a
 * forced refresh, and maps the many server spellings to one WpPaymentStatusResult. Unrecognised or
 * failed orders come back as Result failures.
 */
internal suspend fun VakilinoWordpressPaymentService.checkPaymentStatusRequest(authToken: String?, orderId: String): Result<WpPaymentStatusResult> {
    return withContext(Dispatchers.IO) {
        try {
            // A caller's token is used only after cleaning. Without one, a fresh token is
            // obtained, which may be null and is then simply not sent.
            val bearerToken = if (!authToken.isNullOrBlank()) {
                cleanTokenString(authToken)
            } else {
                getFreshSupabaseAccessToken()
            }
            // The trimmed id is form-encoded so it stays one path segment: "A/B" becomes "A%2FB".
            val encodedOrderId = URLEncoder.encode(orderId.trim(), "UTF-8")
            val statusUrl = "${getBaseUrl()}/wp-json/vakilino/v1/payment/status/$encodedOrderId"

            // Sends the status request; the token may also be passed as a query parameter
            fun executeStatusGet(requestUrl: String, token: String?, includeQueryToken: Boolean = false): Triple<Int, String, String> {
                // statusUrl has no query of its own, so "?token=" starts the query.
                val urlToUse = if (includeQueryToken && !token.isNullOrBlank()) {
                    "$requestUrl?token=${URLEncoder.encode(token, "UTF-8")}"
                } else {
                    requestUrl
                }
                val url = URL(urlToUse)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true

                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 VakilinoApp/1.0")
                // As in getSubscription, tokens over 8,000 characters are left out of the header.
                if (!token.isNullOrBlank() && token.length <= 8000) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                try {
                    val responseCode = conn.responseCode
                    val contentType = conn.contentType ?: ""
                    // Non-2xx bodies are read from errorStream so JSON error payloads reach the
                    // parser.
                    val stream = try {
                        if (responseCode in 200..299) conn.inputStream else conn.errorStream
                    } catch (e: Exception) {
                        conn.errorStream
                    }
                    val responseText = stream?.bufferedReader()?.use { it.readText().trim() } ?: ""
                    return Triple(responseCode, contentType, responseText)
                } finally {
                    try {
                        conn.disconnect()
                    } catch (e: Exception) {
                    }
                }
            }

            // The first attempt sends the token only in the Authorization header.
            var (responseCode, statusContentType, responseText) = executeStatusGet(statusUrl, bearerToken, includeQueryToken = false)
            // On 401 or 403 the same token is sent again, also in the query string.
            if ((responseCode == 401 || responseCode == 403) && !bearerToken.isNullOrBlank()) {
                val retried = executeStatusGet(statusUrl, bearerToken, includeQueryToken = true)
                responseCode = retried.first
                statusContentType = retried.second
                responseText = retried.third
            }
            // Only a 401, and only when the caller passed no token (null rather than blank),
            // triggers a forced refresh and a third attempt with the token in the query.
            if (responseCode == 401 && authToken == null) {
                try {
                    val refreshed = getFreshSupabaseAccessToken(forceRefresh = true)
                    if (!refreshed.isNullOrBlank()) {
                        val retried = executeStatusGet(statusUrl, refreshed, includeQueryToken = true)
                        responseCode = retried.first
                        statusContentType = retried.second
                        responseText = retried.third
                    }
                } catch (refreshEx: Exception) {
                    Log.w("VakilinoWpPayment", "checkPaymentStatus token refresh retry failed: ${refreshEx.message}")
                }
            }

            // Only the status and body length are logged, never the body.
            Log.d("VakilinoWpPayment", "checkPaymentStatus response [$responseCode] (${responseText.length} bytes)")
            // A JSON-like body or an application/json content type counts as JSON; otherwise a
            // localized message is chosen by status range, as in getSubscription.
            val looksJson = responseText.startsWith("{") || responseText.startsWith("[") || statusContentType.contains("application/json", ignoreCase = true)
            if (!looksJson) {
                Log.w("VakilinoWpPayment", "checkPaymentStatus received non-JSON response [$responseCode, contentType=$statusContentType]")
                val shortError = when {
                    responseCode in 300..399 -> "پاسخ ریدایرکت از سرور دریافت شد (کد $responseCode)."
                    responseCode == 401 || responseCode == 403 -> "دسترسی غیرمجاز یا مسدود شدن درخواست توسط فایروال (${responseCode})."
                    responseCode in 500..599 -> "خطای سرور هنگام استعلام پرداخت ($responseCode)."
                    else -> "پاسخ نامعتبر از سرور دریافت شد (کد $responseCode)."
                }
                return@withContext Result.failure(Exception(shortError))
            }

            // Only a JSON object is accepted; a top-level array fails here with the format
            // message.
            val json = try { JSONObject(responseText) } catch (e: Exception) {
                Log.w("VakilinoWpPayment", "checkPaymentStatus failed to parse JSON [$responseCode]: ${e.message}")
                return@withContext Result.failure(Exception("قالب پاسخ استعلام وضعیت پرداخت نامعتبر است."))
            }

            // باز کردن آبجکت زیرین data در صورت وجود
            val dataObj = json.optJSONObject("data") ?: json

            // ۱. تحلیل وضعیت (Status) با پشتیبانی از نام‌های مختلف کلید
            val rawStatus = optCleanString(dataObj, "payment_status", "status", "order_status") ?: optCleanString(json, "payment_status", "status", "order_status") ?: "pending"
            // Status words collapse to "paid" or "failed". Example: "processing" becomes "paid",
            // "Canceled" becomes "failed", and an unknown "on-hold" passes through lower-cased. A
            // missing status reads as "pending".
            val status = when (rawStatus.lowercase()) {
                "verified", "success", "active", "completed", "complete", "paid", "processing" -> "paid"
                "failed", "rejected", "canceled", "error", "cancelled" -> "failed"
                else -> rawStatus.lowercase()
            }

            // A "paid" status counts as success even without a success flag; otherwise the
            // server's error text or a default message is returned.
            val success = optFlexibleBoolean(json, arrayOf("success")) || optFlexibleBoolean(dataObj, arrayOf("success")) || status == "paid"
            if (!success) {
                val err = json.optString("error", "سفارش یافت نشد یا دسترسی مجاز نیست")
                return@withContext Result.failure(Exception(err))
            }

            // ۲. اسکن هوشمند سفارش ووکامرس (WC Order ID)
            var finalWcOrderId: Long? = null
            // The data object's wc_order_id wins over the root's. A present value that is not
            // numeric becomes 0 through optLong.
            if (dataObj.has("wc_order_id") && !dataObj.isNull("wc_order_id")) {
                finalWcOrderId = dataObj.optLong("wc_order_id")
            } else if (json.has("wc_order_id") && !json.isNull("wc_order_id")) {
                finalWcOrderId = json.optLong("wc_order_id")
            }

            // ۳. تحلیل اشتراک و تاریخ انقضا با پشتیبانی از نام‌های مختلف کلید
            val dataSubscriptionObj = dataObj.optJSONObject("subscription")
            val rootSubscriptionObj = json.optJSONObject("subscription")
            // Subscription fields are read from data.subscription, then the root's subscription,
            // then the data object.
            val subActiveJson = dataSubscriptionObj ?: rootSubscriptionObj ?: dataObj

            // A "paid" status alone makes subscriptionActive true, which getSubscription uses as
            // proof of an active subscription.
            val subActive = optFlexibleBoolean(subActiveJson, arrayOf("subscription_active", "active", "is_active")) || 
                            optFlexibleBoolean(dataObj, arrayOf("subscription_active", "active", "is_active")) || 
                            optFlexibleBoolean(json, arrayOf("subscription_active", "active", "is_active")) || status == "paid"

            // Missing end dates give null.
            val subEnd = optCleanString(subActiveJson, "subscription_end", "end_date", "expires_at", "expire_date", "expiry_date") 
                ?: optCleanString(dataObj, "subscription_end", "end_date", "expires_at", "expire_date", "expiry_date") 
                ?: optCleanString(json, "subscription_end", "end_date", "expires_at", "expire_date", "expiry_date")

            // Missing plan names give "".
            val plan = optCleanString(subActiveJson, "plan", "plan_id", "plan_type") 
                ?: optCleanString(dataObj, "plan", "plan_id", "plan_type") 
                ?: optCleanString(json, "plan", "plan_id", "plan_type") ?: ""

            // The order id from the response wins; otherwise the id passed in is returned as
            // given.
            val finalOrderId = optCleanString(dataObj, "order_id") ?: optCleanString(json, "order_id") ?: orderId
            // Without a plan title in the response, a fixed localized title is used.
            val planTitle = optCleanString(dataObj, "plan_title", "title") ?: optCleanString(json, "plan_title", "title") ?: "اشتراک وکیلینو"
            
            // مبلغ سفارش از data یا ریشه پاسخ
            val amount = dataObj.optLong("amount", json.optLong("amount", 0))

            // The reference id is looked up under three names and may be null.
            val refId = optCleanString(dataObj, "ref_id", "reference_id", "transaction_id") 
                ?: optCleanString(json, "ref_id", "reference_id", "transaction_id")

            // Only reached when success was established above, so success is always true in the
            // returned result.
            Result.success(WpPaymentStatusResult(
                success = true,
                orderId = finalOrderId,
                paymentStatus = status,
                planId = plan,
                planTitle = planTitle,
                amount = amount,
                wcOrderId = finalWcOrderId,
                refId = refId,
                subscriptionActive = subActive,
                subscriptionEnd = subEnd
            ))
        } catch (e: SocketTimeoutException) {
            // Timeouts from any of the status requests map to a localized timeout failure.
            Log.w("VakilinoWpPayment", "checkPaymentStatus timed out (server slow/unreachable)")
            Result.failure(Exception("مهلت زمان استعلام وضعیت از سرور به پایان رسید (Timeout)."))
        } catch (e: Exception) {
            // Other errors, such as DNS or connection failures, are returned unchanged.
            Log.w("VakilinoWpPayment", "checkPaymentStatus network error: ${e.message}")
            Result.failure(e)
        }
    }
}
