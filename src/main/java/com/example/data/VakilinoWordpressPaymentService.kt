package com.example.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun VakilinoWordpressPaymentService.checkPaymentStatus(authToken: String?, orderId: String): Result<WpPaymentStatusResult> {
    return withContext(Dispatchers.IO) {
        try {
            val bearerToken = if (!authToken.isNullOrBlank()) {
                cleanTokenString(authToken)
            } else {
                getFreshSupabaseAccessToken()
            }
            val encodedOrderId = URLEncoder.encode(orderId.trim(), "UTF-8")
            val statusUrl = "${baseUrl}/wp-json/vakilino/v1/payment/status/$encodedOrderId"

            // Sends the status request; the token may also be passed as a query parameter
            fun executeStatusGet(requestUrl: String, token: String?, includeQueryToken: Boolean = false): Triple<Int, String, String> {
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
                if (!token.isNullOrBlank() && token.length <= 8000) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                try {
                    val responseCode = conn.responseCode
                    val contentType = conn.contentType ?: ""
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

            var (responseCode, statusContentType, responseText) = executeStatusGet(statusUrl, bearerToken, includeQueryToken = false)
            if ((responseCode == 401 || responseCode == 403) && !bearerToken.isNullOrBlank()) {
                val retried = executeStatusGet(statusUrl, bearerToken, includeQueryToken = true)
                responseCode = retried.first
                statusContentType = retried.second
                responseText = retried.third
            }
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

            Log.d("VakilinoWpPayment", "checkPaymentStatus response [$responseCode] (${responseText.length} bytes)")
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

            val json = try { JSONObject(responseText) } catch (e: Exception) {
                Log.w("VakilinoWpPayment", "checkPaymentStatus failed to parse JSON [$responseCode]: ${e.message}")
                return@withContext Result.failure(Exception("قالب پاسخ استعلام وضعیت پرداخت نامعتبر است."))
            }

            // باز کردن آبجکت زیرین data در صورت وجود
            val dataObj = json.optJSONObject("data") ?: json

            // ۱. تحلیل وضعیت (Status) با پشتیبانی از نام‌های مختلف کلید
            val rawStatus = dataObj.optCleanString("payment_status", "status", "order_status") ?: json.optCleanString("payment_status", "status", "order_status") ?: "pending"
            val status = when (rawStatus.lowercase()) {
                "verified", "success", "active", "completed", "complete", "paid", "processing" -> "paid"
                "failed", "rejected", "canceled", "error", "cancelled" -> "failed"
                else -> rawStatus.lowercase()
            }

            val success = json.optFlexibleBoolean("success") || dataObj.optFlexibleBoolean("success") || status == "paid"
            if (!success) {
                val err = json.optString("error", "سفارش یافت نشد یا دسترسی مجاز نیست")
                return@withContext Result.failure(Exception(err))
            }

            // ۲. اسکن هوشمند سفارش ووکامرس (WC Order ID)
            var finalWcOrderId: Long? = null
            if (dataObj.has("wc_order_id") && !dataObj.isNull("wc_order_id")) {
                finalWcOrderId = dataObj.optLong("wc_order_id")
            } else if (json.has("wc_order_id") && !json.isNull("wc_order_id")) {
                finalWcOrderId = json.optLong("wc_order_id")
            }

            // ۳. تحلیل اشتراک و تاریخ انقضا با پشتیبانی از نام‌های مختلف کلید
            val dataSubscriptionObj = dataObj.optJSONObject("subscription")
            val rootSubscriptionObj = json.optJSONObject("subscription")
            val subActiveJson = dataSubscriptionObj ?: rootSubscriptionObj ?: dataObj

            val subActive = subActiveJson.optFlexibleBoolean("subscription_active", "active", "is_active") || 
                            dataObj.optFlexibleBoolean("subscription_active", "active", "is_active") || 
                            json.optFlexibleBoolean("subscription_active", "active", "is_active") || status == "paid"

            val subEnd = subActiveJson.optCleanString("subscription_end", "end_date", "expires_at", "expire_date", "expiry_date") 
                ?: dataObj.optCleanString("subscription_end", "end_date", "expires_at", "expire_date", "expiry_date") 
                ?: json.optCleanString("subscription_end", "end_date", "expires_at", "expire_date", "expiry_date")

            val plan = subActiveJson.optCleanString("plan", "plan_id", "plan_type") 
                ?: dataObj.optCleanString("plan", "plan_id", "plan_type") 
                ?: json.optCleanString("plan", "plan_id", "plan_type") ?: ""

            val finalOrderId = dataObj.optCleanString("order_id") ?: json.optCleanString("order_id") ?: orderId
            val planTitle = dataObj.optCleanString("plan_title", "title") ?: json.optCleanString("plan_title", "title") ?: "اشتراک وکیلینو"
            
            // مبلغ سفارش از data یا ریشه پاسخ
            val amount = dataObj.optLong("amount", json.optLong("amount", 0))

            val refId = dataObj.optCleanString("ref_id", "reference_id", "transaction_id") 
                ?: json.optCleanString("ref_id", "reference_id", "transaction_id")

            Result.success(WpPaymentStatusResult(
                success = true,
                orderId = finalOrderId,
                paymentStatus = status,
                plan = plan,
                planTitle = planTitle,
                amount = amount,
                wcOrderId = finalWcOrderId,
                refId = refId,
                subscriptionActive = subActive,
                subscriptionEnd = subEnd
            ))
        } catch (e: SocketTimeoutException) {
            Log.w("VakilinoWpPayment", "checkPaymentStatus timed out (server slow/unreachable)")
            Result.failure(Exception("مهلت زمان استعلام وضعیت از سرور به پایان رسید (Timeout)."))
        } catch (e: Exception) {
            Log.w("VakilinoWpPayment", "checkPaymentStatus network error: ${e.message}")
            Result.failure(e)
        }
    }
}
