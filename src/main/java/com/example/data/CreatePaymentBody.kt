/*
 * Creates a payment order for a subscription plan by sending a JSON POST to a payment endpoint and
 * turning the reply into a Result. The function first resolves a bearer token and maps the loose
 * plan id onto one of four server ids, then tries each base host in turn. Any parseable JSON
 * reply, success or error, ends the search at once. An unparseable reply ends it only for a 4xx
 * status, while other statuses, timeouts and exceptions are recorded and the next host is tried.
 */
package com.example.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.SocketTimeoutException

suspend fun VakilinoWordpressPaymentService.createPaymentRequest(
    authToken: String?,
    planId: String
): Result<WpPaymentCreateResult> = withContext(Dispatchers.IO) {
    try {
        // An explicit token wins even when blank: passing "" skips getSupabaseAccessToken and
        // fails the check below, while passing null falls back to it.
        val t = authToken ?: getSupabaseAccessToken()
        if (t.isNullOrBlank()) {
            return@withContext Result.failure(IllegalStateException("نشست کاربری شما نامعتبر است یا منقضی شده است. لطفاً مجدداً وارد حساب کاربری خود شوید."))
        }

        // Map plan id variations to the server's plan ids
        val standardPlanId = when (planId.trim().lowercase()) {
            "1_month", "1month", "1", "1m", "monthly", "plan-monthly" -> "1month"
            "3_month", "3month", "3", "3m", "quarterly", "plan-quarterly" -> "3month"
            "6_month", "6month", "6", "6m", "semiannual", "plan-semiannual" -> "6month"
            "12_month", "12month", "12", "12m", "annual", "yearly", "year", "plan-annual" -> "12month"
            else -> when {
                // Reached only for unlisted ids; the untrimmed original is searched, with
                // "12"/year/annual tested before 6 and 3, so "plan_12m" gives 12month and "gold"
                // gives 1month.
                planId.contains("12") || planId.contains("year") || planId.contains("annual") -> "12month"
                planId.contains("6") || planId.contains("semi") -> "6month"
                planId.contains("3") || planId.contains("quarter") -> "3month"
                else -> "1month"
            }
        }

        // Site & alternate domains with WWW/non-WWW fallback
        val baseHosts = listOf(
            "https://payments.example",
            "https://www.payments.example"
        )

        // Each loop pass that does not return overwrites this, so after the loop it holds the
        // failure from the last host tried.
        var lastError: Exception? = null

        for (baseHost in baseHosts) {
            try {
                val createUrlObj = java.net.URL("$baseHost/wp-json/vakilino/v1/payment/create")
                val createConn = createUrlObj.openConnection() as java.net.HttpURLConnection
                createConn.requestMethod = "POST"
                createConn.connectTimeout = 15000
                createConn.readTimeout = 25000
                // With redirects off, a 3xx status is handled like any other non-2xx reply and,
                // not being 4xx, moves on to the next host.
                createConn.setInstanceFollowRedirects(false)
                createConn.doOutput = true
                createConn.doInput = true
                createConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                createConn.setRequestProperty("Accept", "application/json")
                createConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; VakilinoApp)")
                createConn.setRequestProperty("Authorization", "Bearer $t")

                val body = org.json.JSONObject()
                body.put("plan_id", standardPlanId)

                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // The Content-Length is the UTF-8 byte count, not the character count, so it
                // matches exactly what is written below.
                createConn.setFixedLengthStreamingMode(bytes.size)
                createConn.outputStream.use { os ->
                    os.write(bytes)
                    os.flush()
                }

                // Reading the status code completes the request; connection failures surface here
                // and are caught by the per-host handlers.
                val code = createConn.responseCode

                val contentType = createConn.contentType ?: ""
                val stream = try {
                    // errorStream may be null when the server sent no body, which leads to an
                    // empty responseText.
                    if (code in 200..299) createConn.inputStream else createConn.errorStream
                } catch (e: Exception) {
                    try {
                        createConn.errorStream
                    } catch (ex: Exception) {
                        null
                    }
                }

                val responseText = if (stream != null) {
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { br ->
                        br.readText()
                    }
                } else {
                    ""
                }.trim()

                Log.d("VakilinoWpPayment", "createPayment [$baseHost] code=$code")

                // Only bodies that look like JSON are parsed; raw non-JSON payloads are never surfaced
                val isJson = responseText.startsWith("{") || responseText.startsWith("[") || contentType.contains("application/json", ignoreCase = true)
                // A body starting with "[" or an empty body labelled JSON makes the JSONObject
                // constructor throw, which drops to the status-based fallback.
                if (isJson) {
                    try {
                        val json = org.json.JSONObject(responseText)
                        if (json.optBoolean("success", false)) {
                            // getString throws when order_id or payment_url is missing, so a
                            // success flag without them is treated as a parse error.
                            val orderId = json.getString("order_id")
                            val rawPaymentUrl = json.getString("payment_url")
                            // Both a blank value and the literal text "null" become a null
                            // authority.
                            val authority =
                                json.optString("authority", "")
                                    .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                            // wc_order_id becomes null when it is absent or JSON null.
                            val wcOrderId =
                                if (json.has("wc_order_id") && !json.isNull("wc_order_id")) json.getLong("wc_order_id")
                                else null
                            
                            // Normalize the payment URL immediately upon successful order creation
                            val resolvedUrl = normalizePaymentUrl(rawPaymentUrl)
                            return@withContext Result.success(WpPaymentCreateResult(success = true, orderId = orderId, paymentUrl = resolvedUrl, wcOrderId = wcOrderId, authority = authority))
                        } else {
                            // "error" takes precedence over "message". When neither is present,
                            // the status code picks the text, e.g. 401 gives the session-expired
                            // message.
                            val errMsg = if (json.has("error") && !json.isNull("error")) json.getString("error")
                                         else if (json.has("message") && !json.isNull("message")) json.getString("message")
                                         else null
                            val resolvedErr = if (!errMsg.isNullOrBlank()) errMsg else {
                                when {
                                    code == 400 -> "درخواست نامعتبر به سرور پرداخت ارسال شد (کد ۴۰۰)."
                                    code == 401 || code == 403 -> "نشست کاربری شما نامعتبر یا منقضی شده است (کد $code). لطفاً مجدداً وارد حساب کاربری خود شوید."
                                    else -> "خطا در اتصال به درگاه پرداخت (کد $code)"
                                }
                            }
                            // A JSON error reply stops the host loop even on a 5xx status.
                            return@withContext Result.failure(Exception(resolvedErr))
                        }
                    } catch (je: Exception) {
                        // Only the exception class is logged. Execution continues to the fallback
                        // below, with no failure returned yet.
                        Log.w("VakilinoWpPayment", "createPayment parse error: ${je.javaClass.simpleName}")
                    }
                }

                // Fallback if parse fails or non-JSON payloads are returned; client errors stop, others try the next host
                val fallbackError = when {
                    // A 2xx reply that could not be parsed is recorded, and the next host is still
                    // tried.
                    code in 200..299 -> "پاسخ نامعتبر از سرور پرداخت دریافت شد."
                    code == 400 -> "درخواست نامعتبر به درگاه پرداخت ارسال شد (کد ۴۰۰)."
                    code == 401 || code == 403 -> "نشست کاربری شما نامعتبر یا منقضی شده است (کد $code). لطفاً مجدداً وارد حساب کاربری خود شوید."
                    else -> "خطای اتصال به سرور وکیلینو ($code). لطفاً لحظاتی دیگر تلاش کنید."
                }
                // Client errors would repeat on the other host, so they return immediately.
                if (code in 400..499) {
                    return@withContext Result.failure(Exception(fallbackError))
                }
                lastError = Exception(fallbackError)
            } catch (e: SocketTimeoutException) {
                Log.w("VakilinoWpPayment", "createPayment timed out for $baseHost")
                lastError = Exception("سرور درگاه پرداخت در حال حاضر پاسخ نداد (Timeout). به دلیل کندی شبکه، لطفاً لحظاتی دیگر مجدداً تلاش کنید.")
            } catch (t: Exception) {
                // The raw exception is kept, so its own message becomes the final error if this
                // host is the last.
                lastError = t
                Log.w("VakilinoWpPayment", "createPayment attempt failed for $baseHost: ${t.javaClass.simpleName}")
            }
        }

        val err = lastError?.message ?: "خطا در برقراری ارتباط با سرور وکیلینو."
        Result.failure(Exception(err))
    } catch (e: Exception) {
        // This covers failures outside the host loop, such as token lookup throwing, and logs only
        // the exception class.
        Log.e("VakilinoWpPayment", "createPayment error: ${e.javaClass.simpleName}")
        Result.failure(e)
    }
}
