/*
 * Handles subscription payments through the Bale bot API. It keeps an encrypted provider token in
 * private shared preferences, builds bot start links that carry the plan and a shortened user id,
 * requests invoice links, opens links with view intents and queries transaction status.
 * getInstance shares one instance, whose HTTP client and preferences serve every call. A typical
 * sequence is createInvoiceLink, then openShaparakPayment or openBalePayment with the returned URL
 * or fallback link, and later inquireTransaction to confirm payment.
 */
package com.example.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.example.util.SecurityUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class BalePayService private constructor(context: Context) {

    /**
     * Used by both network methods. Connect, read and write each have their own 30-second limit,
     * so one slow call can take longer than 30 seconds in total.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Holds only the provider token, stored encrypted under KEY_PROVIDER_TOKEN.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "bale_pay_prefs"
        private const val KEY_PROVIDER_TOKEN = "provider_token"
        private const val TAG = "BalePayService"
        private const val BALE_API_BASE = "https://tapi.bale.ai/bot"

        const val BOT_USERNAME = "samplepaybot"

        const val BOT_ID = ""

        const val TEST_PROVIDER_TOKEN = "WALLET-TEST-1111111111111111"

        // Computed on every access. Any value beginning with YOUR_ is reported as blank.
        val BOT_TOKEN: String
            get() {
                return try {
                    val rawToken = "YOUR_BALE_BOT_TOKEN_HERE".trim()
                    if (rawToken.startsWith("YOUR_")) "" else rawToken
                } catch (e: Exception) {
                    ""
                }
            }

        // Follows the same rule as BOT_TOKEN. getProviderToken falls back to it when nothing
        // usable is stored.
        val PROD_PROVIDER_TOKEN: String
            get() {
                return try {
                    val rawToken = "YOUR_BALE_PROVIDER_TOKEN_HERE".trim()
                    if (rawToken.startsWith("YOUR_")) "" else rawToken
                } catch (e: Exception) {
                    ""
                }
            }

        // Volatile, so a thread that reads outside the lock sees a fully published instance.
        @Volatile
        private var instance: BalePayService? = null

        // Uses double-checked locking: the second null check stops two racing threads from both
        // constructing. Only the first caller's context matters, and it is reduced to the
        // application context before the preferences are opened.
        fun getInstance(context: Context): BalePayService {
            return instance ?: synchronized(this) {
                instance ?: BalePayService(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * A missing or blank stored value, or one that is blank after decryption and trimming, falls
     * back to PROD_PROVIDER_TOKEN.
     */
    fun getProviderToken(): String {
        val stored = prefs.getString(KEY_PROVIDER_TOKEN, null)
        val rawToken = if (!stored.isNullOrBlank()) {
            SecurityUtils.decryptSensitiveData(stored).trim()
        } else ""
        return rawToken.ifBlank { PROD_PROVIDER_TOKEN }
    }

    /**
     * Null or whitespace-only input is saved as an empty string without encryption, and
     * getProviderToken then treats it as absent.
     */
    fun setProviderToken(token: String?) {
        val trimmed = token?.trim() ?: ""
        val encrypted = if (trimmed.isNotEmpty()) SecurityUtils.encryptSensitiveData(trimmed) else ""
        prefs.edit().putString(KEY_PROVIDER_TOKEN, encrypted).apply()
    }

    /**
     * If PROD_PROVIDER_TOKEN is blank, this stores an empty value, and reads still fall back to
     * it.
     */
    fun switchToProduction() {
        setProviderToken(PROD_PROVIDER_TOKEN)
    }

    fun switchToSandbox() {
        setProviderToken(TEST_PROVIDER_TOKEN)
    }

    /**
     * Any token other than the sandbox constant, including the production fallback, counts as not
     * test mode.
     */
    fun isTestMode(): Boolean {
        return getProviderToken() == TEST_PROVIDER_TOKEN
    }

    /**
     * Returns the deep link that opens the payment bot with a pay payload.
     */
    fun getBotDeepLink(planType: String, userId: String): String {
        // Dashes are stripped and the id is cut to 12 characters. For example, a1b2-c3d4-e5f6-7890
        // becomes a1b2c3d4e5f6, and plan gold gives the payload pay_gold_a1b2c3d4e5f6.
        val cleanUserId = userId.replace("-", "").take(12)
        val payload = "pay_${planType}_$cleanUserId"
        return "https://ble.ir/$BOT_USERNAME?start=$payload"
    }

    /**
     * Builds the same payload as getBotDeepLink but under the bale scheme, which opens only if
     * some installed app handles that scheme.
     */
    fun getBaleSchemeUri(planType: String, userId: String): String {
        val cleanUserId = userId.replace("-", "").take(12)
        val payload = "pay_${planType}_$cleanUserId"
        return "bale://$BOT_USERNAME?start=$payload"
    }

    /**
     * Every result, successful or not, carries the pay deep link as both fallbackDeepLink and
     * baleSchemeUri, so callers can still send the user to the bot.
     */
    suspend fun createInvoiceLink(
        plan: SubscriptionPlanDto,
        userId: String,
        userDisplayName: String? = null
    ): BaleInvoiceResult = withContext(Dispatchers.IO) {
        val cleanUserId = userId.replace("-", "").take(12)
        val deepLink = getBotDeepLink(plan.plan_type, userId)
        val currentToken = getProviderToken()
        // For example, a price of 49000 is sent as an amount of 490000.
        val amountInRials = plan.price * 10L

        // Payload is limited to 128 chars
        val invoicePayload = "sub_${plan.plan_type}_${cleanUserId}_${System.currentTimeMillis()}".take(128)
        val title = "اشتراک ${plan.duration_months} ماهه نمونه".take(32)
        val description = "خرید اشتراک هوش مصنوعی حقوقی نمونه (${plan.type.titleFa})".take(255)

        val requestJson = JSONObject().apply {
            put("title", title)
            put("description", description)
            put("payload", invoicePayload)
            put("provider_token", currentToken)
            put("prices", JSONArray().apply {
                put(JSONObject().apply {
                    put("label", "پلن ${plan.type.titleFa}")
                    put("amount", amountInRials)
                })
            })
        }

        // The bot token sits inside the URL path, so exception messages may contain it.
        val url = "$BALE_API_BASE${BOT_TOKEN}/createInvoiceLink"
        try {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = requestJson.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            // execute blocks the IO thread until the response arrives, and use closes the response
            // afterwards.
            httpClient.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                Log.d(TAG, "Bale createInvoiceLink HTTP ${response.code} (${bodyString.length} bytes)")

                // A body that is not JSON becomes a synthetic failure object, so the else branch
                // reports a fixed message instead of throwing.
                val resJson = try {
                    JSONObject(bodyString)
                } catch (e: Exception) {
                    JSONObject().put("ok", false).put("description", "خطای تبدیل پاسخ سرور بله")
                }

                if (resJson.optBoolean("ok", false)) {
                    val resultVal = resJson.optString("result", "")
                    // For example, a result of invoice_id=abc123 yields the id abc123, while other
                    // values are kept unchanged.
                    val cleanInvoiceId = if (resultVal.startsWith("invoice_id=")) {
                        resultVal.removePrefix("invoice_id=")
                    } else {
                        resultVal
                    }

                    // A result starting with http is used directly as the URL and also becomes the
                    // invoiceId. Otherwise, a bot start link with start=invoice_abc123 is built
                    // from the id.
                    val finalUrl = if (resultVal.startsWith("http")) resultVal else "https://ble.ir/$BOT_USERNAME?start=invoice_$cleanInvoiceId"
                    BaleInvoiceResult(
                        isSuccess = true,
                        invoiceId = cleanInvoiceId,
                        invoiceUrl = finalUrl,
                        fallbackDeepLink = deepLink,
                        baleSchemeUri = deepLink
                    )
                } else {
                    // Uses the server's description when present, otherwise a fixed Persian
                    // message.
                    val desc = resJson.optString("description", "خطا در ارتباط با درگاه بله")
                    Log.w(TAG, "Bale createInvoiceLink failed: $desc")
                    BaleInvoiceResult(
                        isSuccess = false,
                        errorMessage = desc,
                        fallbackDeepLink = deepLink,
                        baleSchemeUri = deepLink
                    )
                }
            }
        } catch (e: Exception) {
            val errDesc = e.message ?: "Network error"
            // Masks the bot token in the message before logging it.
            Log.e(TAG, "Exception calling Bale createInvoiceLink: ${if (BOT_TOKEN.isNotBlank()) errDesc.replace(BOT_TOKEN, "[REDACTED]") else errDesc}")
            BaleInvoiceResult(
                isSuccess = false,
                errorMessage = e.localizedMessage ?: "خطای اتصال به اینترنت",
                fallbackDeepLink = deepLink,
                baleSchemeUri = deepLink
            )
        }
    }

    /**
     * NEW_TASK allows starting from a non-activity context. Returns false when no handler exists
     * or the launch throws.
     */
    fun openShaparakPayment(context: Context, invoiceUrl: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(invoiceUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open Shaparak invoice URL: $invoiceUrl", e)
            false
        }
    }

    /**
     * Without an invoiceUrl, the pay deep link is opened. If launching fails, it retries with the
     * bot's plain profile link, and it returns false only when both attempts throw.
     */
    fun openBalePayment(context: Context, planType: String, userId: String, invoiceUrl: String? = null): Boolean {
        val urlToOpen = invoiceUrl ?: getBotDeepLink(planType, userId)
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "Could not open URL directly: $urlToOpen", e)
            try {
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ble.ir/$BOT_USERNAME")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(fallbackIntent)
                true
            } catch (e2: Exception) {
                Log.e(TAG, "Failed all intents to open Bale", e2)
                false
            }
        }
    }

    /**
     * Verifies the transaction status with Bale servers using the inquireTransaction API.
     */
    suspend fun inquireTransaction(transactionId: String): Result<TransactionInquiry> = withContext(Dispatchers.IO) {
        val url = "$BALE_API_BASE${BOT_TOKEN}/inquireTransaction"
        val requestJson = JSONObject().apply {
            put("transaction_id", transactionId)
        }

        try {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = requestJson.toString().toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                // Unlike createInvoiceLink, a body that is not JSON throws here, and the outer
                // catch turns that into Result.failure.
                val resJson = JSONObject(bodyString)
                if (resJson.optBoolean("ok", false)) {
                    val res = resJson.optJSONObject("result")
                    val status = res?.optString("status", "") ?: ""
                    // Only the status paid, in any letter case, sets isPaid. Any other status is
                    // still returned as a success, with isPaid false.
                    val isPaid = status.equals("paid", ignoreCase = true)
                    // Missing fields default to 0, so a zero amount or userId can mean the server
                    // omitted them.
                    val amount = res?.optLong("amount", 0L) ?: 0L
                    val tUserId = res?.optLong("userID", 0L) ?: 0L
                    Result.success(
                        TransactionInquiry(
                            isPaid = isPaid,
                            status = status,
                            amountRials = amount,
                            userId = tUserId
                        )
                    )
                } else {
                    val desc = resJson.optString("description", "خطای استعلام تراکنش درگاه")
                    Result.failure(Exception(desc))
                }
            }
        } catch (e: Exception) {
            // Any exception inside the request block, including a JSON parse error, is returned as
            // Result.failure rather than thrown.
            Log.e(TAG, "inquireTransaction failed", e)
            Result.failure(e)
        }
    }

    /**
     * Returned by inquireTransaction. status keeps the server's raw text, while isPaid holds the
     * case-insensitive check for paid.
     */
    data class TransactionInquiry(
        val isPaid: Boolean,
        val status: String,
        val amountRials: Long = 0L,
        val userId: Long = 0L
    )
}
