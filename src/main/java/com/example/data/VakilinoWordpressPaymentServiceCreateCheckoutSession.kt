/*
 * Requests a checkout session for a plan from the WordPress REST endpoint, running on the IO
 * dispatcher. The extension resolves an access token and user id, then calls executeCheckoutPost,
 * which sends one POST and returns status, content type and body as a Triple. A 401 triggers one
 * forced token refresh and at most one retry. The reply is then mapped to a
 * WpCheckoutSessionCreateResult or to a failure carrying a user-facing message, with exceptions
 * returned as Result.failure rather than thrown.
 */
package com.example.data

import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import kotlin.Result
import kotlin.Triple
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Succeeds only for a 2xx JSON reply whose success flag is true and which yields a usable checkout
 * URL; every other path returns Result.failure.
 */
suspend fun VakilinoWordpressPaymentService.createCheckoutSessionRequest(
    authToken: String?,
    planId: String?
): Result<WpCheckoutSessionCreateResult> = withContext(Dispatchers.IO) {
    try {
        // A null token passes this check and goes on to the refresh below; only a non-null blank
        // token fails at once.
        if (authToken != null && authToken.isBlank()) return@withContext Result.failure(IllegalStateException("نشست کاربری شما نامعتبر است یا منقضی شده است. لطفاً ابتدا وارد حساب کاربری خود شوید."))
        val baseCookie = cleanTokenString(authToken)
        // The supplied token is reused unless it is blank or expires within 60 seconds, so the
        // request does not start with a token about to lapse.
        var accessToken = if (!baseCookie.isNullOrBlank() && !isJwtExpired(baseCookie, bufferSeconds = 60)) {
            baseCookie
        } else {
            getFreshSupabaseAccessToken(baseCookie)
        }

        // The stored user id is preferred; the id read from the token is used only when the stored
        // one is missing or blank.
        var userId = getCurrentUserId()?.trim()?.takeIf { it.isNotBlank() }
            ?: extractUserIdFromJwt(accessToken)

        if (accessToken.isNullOrBlank() || userId.isNullOrBlank()) {
            return@withContext Result.failure(IllegalStateException("نشست کاربری شما نامعتبر است یا منقضی شده است. لطفاً ابتدا وارد حساب کاربری خود شوید."))
        }

        val baseUrl = getBaseUrl()
        val currentUrl = "$baseUrl/wp-json/vakilino/v1/checkout/session/create"

        try {
            // The Triple holds (status, content type, body) in that order.
            var triple = executeCheckoutPost(currentUrl, planId, accessToken, userId)

            if (triple.first == 401) {
                // Refresh the session once and retry; on failure keep the original response.
                try {
                    val refreshed = getFreshSupabaseAccessToken(forceRefresh = true)
                    val refreshedUserId = getCurrentUserId()?.trim()?.takeIf { it.isNotBlank() }
                        ?: extractUserIdFromJwt(refreshed)
                    if (refreshedUserId != null) userId = refreshedUserId
                    // The retry runs only when the refresh produced a different non-blank token;
                    // if the same token comes back, the original 401 response is kept.
                    if (!refreshed.isNullOrBlank() && !userId.isNullOrBlank() && refreshed != accessToken) {
                        accessToken = refreshed
                        triple = executeCheckoutPost(currentUrl, planId, accessToken, userId)
                    }
                } catch (e: Exception) {
                    Log.w("VakilinoWpPayment", "Supabase session refresh failed: ${e.message}")
                }
            }

            val status = triple.first
            val contentType = triple.second
            val raw = triple.third

            // This summary is used only for the log line. For example, {"code":"x","message":"y"}
            // gives "code=x, msg=y", and a body that cannot be parsed is tagged as HTML or
            // non-JSON.
            val bodyPeek = try {
                val j = JSONObject(raw)
                val code = j.optString("code", "").takeIf { it.isNotBlank() }
                val msg = j.optString("message", "").takeIf { it.isNotBlank() }
                    ?: j.optString("error", "").takeIf { it.isNotBlank() }
                if (code != null || msg != null) "code=${code ?: "-"}, msg=${msg ?: "-"}" else "json_ok=${j.optBoolean("success", false)}"
            } catch (_: Exception) {
                if (contentType.contains("html", ignoreCase = true) || raw.contains("<html", ignoreCase = true)) "html_response" else "non_json_response"
            }
            Log.i("VakilinoWpPayment", "POST $currentUrl -> status=$status ($bodyPeek)")

            if (status in 200..299) {
                // A 2xx body that is not JSON throws JSONException here; the inner catch below
                // turns it into a failure.
                val json = JSONObject(raw)
                val success = json.optBoolean("success", false)
                // A checkout code from the response takes precedence over any checkout_url the
                // server sent.
                val responseCode = extractCheckoutCodeFromResponse(json)
                var checkoutUrl = json.optString("checkout_url", "").trim()
                // Falls back to 120 when expires_in is absent.
                val expiresIn = json.optInt("expires_in", 120)

                if (!responseCode.isNullOrBlank()) {
                    checkoutUrl = "https://vakilinoo.ir/subscribe/?checkout_code=$responseCode"
                } else if (!checkoutUrl.startsWith("https://vakilinoo.ir") && !checkoutUrl.startsWith("https://www.vakilinoo.ir")) {
                    checkoutUrl = ""
                }

                if (success && checkoutUrl.isNotBlank()) {
                    return@withContext Result.success(
                        WpCheckoutSessionCreateResult(
                            success = true,
                            checkoutUrl = checkoutUrl,
                            expiresIn = expiresIn,
                            checkoutCode = responseCode
                        )
                    )
                } else {
                    // Uses the server's error field, or a default message when that field is
                    // absent.
                    val msg = json.optString("error", "کد موقت نشست خرید از سرور دریافت نشد.")
                    return@withContext Result.failure(Exception(msg))
                }
            }

            // For a non-2xx HTML reply, such as a web-server error page, only the status is
            // reported, because the body holds no usable message.
            val isHtml = contentType.contains("text/html", ignoreCase = true) ||
                raw.contains("<html", ignoreCase = true)
            val message: String = if (isHtml) {
                "پاسخ سرور در قالب HTML دریافت شد (کد خطای $status وب\u200cسرور)."
            } else {
                try {
                    val json = JSONObject(raw)
                    val rawCode = json.optString("code", "").trim()
                    val rawMessage = json.optString("message", "").trim()
                    val rawError = json.optString("error", "").trim()
                    // Priority is error, then message with the code appended, then text chosen by
                    // status. Example: status 400 with {"message":"Bad
                    // plan","code":"invalid_plan"} gives "Bad plan (invalid_plan)".
                    when {
                        rawError.isNotBlank() -> rawError
                        rawMessage.isNotBlank() -> if (rawCode.isNotBlank()) "$rawMessage ($rawCode)" else rawMessage
                        status == 400 -> "درخواست نامعتبر به سرور ارسال شد (کد ۴۰۰)."
                        status == 401 || status == 403 -> "نشست کاربری شما نامعتبر یا منقضی شده است. لطفاً مجدداً وارد حساب کاربری خود شوید."
                        else -> "خطا در ایجاد نشست خرید ($status)"
                    }
                } catch (_: Exception) {
                    // The body is neither HTML nor JSON, so the status alone picks the message.
                    if (status == 401 || status == 403) {
                        "نشست کاربری شما نامعتبر یا منقضی شده است. لطفاً مجدداً وارد حساب کاربری خود شوید."
                    } else {
                        "خطا در ایجاد نشست خرید ($status)"
                    }
                }
            }
            Result.failure(Exception(message))
        } catch (e: SocketTimeoutException) {
            Log.w("VakilinoWpPayment", "createCheckoutSession on $baseUrl timed out")
            Result.failure(Exception("مهلت زمان اتصال به سرور خرید به پایان رسید. لطفاً روی «تلاش مجدد نشست» بزنید."))
        } catch (e: Exception) {
            Log.w("VakilinoWpPayment", "createCheckoutSession on $baseUrl failed: ${e.javaClass.simpleName} - ${e.message}")
            // Some exceptions report a timeout only through the message "timeout"; these get the
            // same message as SocketTimeoutException.
            val error = if ((e.message ?: "").equals("timeout", ignoreCase = true)) {
                Exception("مهلت زمان اتصال به سرور خرید به پایان رسید. لطفاً روی «تلاش مجدد نشست» بزنید.")
            } else {
                e
            }
            Result.failure(error)
        }
    } catch (e: Exception) {
        // Catches failures raised before the network block, such as from token refresh or
        // getBaseUrl.
        Log.e("VakilinoWpPayment", "Exception during createCheckoutSession", e)
        Result.failure(e)
    }
}

/**
 * Sends one POST and returns status, content type (empty when the header is absent) and body
 * (empty when no stream is available). Connection and write failures propagate to the caller.
 */
@Throws(IOException::class, JSONException::class)
private fun executeCheckoutPost(
    urlString: String,
    planId: String?,
    token: String,
    userId: String?
): Triple<Int, String, String> {
    val payload = JSONObject().apply {
        put("user_id", userId)
        // plan_id is omitted when blank; the token is sent in the body as well as in the header.
        if (!planId.isNullOrBlank()) put("plan_id", planId)
        put("token", token)
    }
    // The body is encoded once so that its byte count matches the fixed-length streaming size set
    // below.
    val bodyBytes = payload.toString().toByteArray(Charsets.UTF_8)
    val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        // Fail fast (5s connect / 6s read).
        connectTimeout = 5000
        readTimeout = 6000
        doInput = true
        doOutput = true
        useCaches = false
        instanceFollowRedirects = true
        // JWT bearer header, skipped for very large tokens.
        if (token.length <= 8000) {
            setRequestProperty("Authorization", "Bearer $token")
        }
        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        setRequestProperty("Accept", "application/json")
        // No keep-alive reuse is requested, which matches the disconnect in the finally block.
        setRequestProperty("Connection", "close")
        setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36 VakilinoApp/1.0"
        )
        // Must be set before the connection opens; the write must then be exactly bodyBytes.size
        // bytes.
        setFixedLengthStreamingMode(bodyBytes.size)
    }
    try {
        connection.outputStream.use { os ->
            os.write(bodyBytes)
            os.flush()
        }

        // For 4xx and 5xx statuses, inputStream throws, so the body is read from errorStream
        // instead.
        val status = connection.responseCode
        val contentType = connection.contentType ?: ""
        val stream = if (status in 200..299) {
            connection.inputStream
        } else {
            // errorStream is null when there is no error body; if inputStream also throws, the
            // stream is null and the body becomes empty.
            connection.errorStream ?: try { connection.inputStream } catch (_: Exception) { null }
        }
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        return Triple(status, contentType, body)
    } finally {
        try {
            // Errors from disconnect are ignored so they cannot replace the returned result or an
            // exception already in flight.
            connection.disconnect()
        } catch (_: Exception) { }
    }
}
