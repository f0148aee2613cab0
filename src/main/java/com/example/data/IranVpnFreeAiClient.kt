/*
 * Turns a system instruction, chat history, prompt and optional images into one OpenAI-style
 * messages array, then tries a chain of HTTP chat endpoints in a fixed order until one yields
 * non-blank text after cleanup. The edge gateway is tried for each model in GATEWAY_MODELS, first
 * streaming and then unary, followed by the direct endpoint and finally the relay. The first
 * success is passed once more to the partial-response callback and returned; null means every
 * route failed. All senders share parseOpenAiJsonOrPlainText to pull text out of OpenAI-style or
 * simpler JSON, and cleanGatewayResponse strips think blocks and trailing promotional footers.
 */
package com.example.data

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * کلاینت فوق‌مجانی بدون فیلترشکن (VPN-Free):
 * استفاده از لایه‌های ترکیبی هوش مصنوعی رایگان.
 * اولویت ۱: درگاه رایگان Pollinations Edge Gateway از طریق /openai (OpenAI-compatible) با مدل‌های OpenAI / Gemini / Mistral
 * اولویت ۲: پشتیبان از طریق تماس مستقیم Endpoint ابری Pollinations
 * اولویت ۳: رله دامنه داخلی
 */
object IranVpnFreeAiClient {
    private const val TAG = "IranVpnFreeAiClient"
    private const val OPENAI_EDGE_GATEWAY_URL = "https://text.pollinations.ai/openai"
    private const val DIRECT_EDGE_GATEWAY_URL = "https://text.pollinations.ai/"
    private const val VAKILINO_DOMESTIC_RELAY_URL = "https://relay.example/wp-json/exampleapp/v1/ai-chat"
    /**
     * Order matters: the loop in generateVpnFreeResponse walks this list front to back, so up to
     * six gateway requests (three models, each streaming then unary) are made before the direct
     * endpoint is tried.
     */
    private val GATEWAY_MODELS = listOf("openai", "gemini", "mistral")
    /**
     * The lazy quantifier removes each think block separately and still matches across newlines:
     * "a<think>x</think>b<think>y</think>c" becomes "abc", whereas a greedy match would also
     * swallow the "b" between the blocks.
     */
    private val THINK_TAG_REGEX = Regex("<think>[\\s\\S]*?</think>")

    /**
     * تولید پاسخ متنی/تصویری هوش مصنوعی بدون فیلتر شکن و با قابلیت شبیه‌سازی استریم تایپ.
     * @param systemInstruction پرومپت سیستمی
     * @param history لیست تاریخچه مکالمه
     * @param userPrompt متن جدید کاربر
     * @param base64Images لیست تصاویر Base64 (برای هوش مصنوعی‌های چندرسانه‌ای ویژن)
     * @param onPartialResponse کال‌بک ارسال خروجی تدریجی به رابط کاربری
     */
    suspend fun generateVpnFreeResponse(
        systemInstruction: String,
        history: List<GroqClient.ChatMessage>,
        userPrompt: String,
        base64Images: List<String> = emptyList(),
        onPartialResponse: (suspend (String) -> Unit)? = null
    ): String? = withContext(Dispatchers.IO) {
        // Built once and reused for every attempt below, so history trimming and image handling
        // happen only once per call.
        val openAiMessages = buildOpenAiMessagesArray(systemInstruction, history, userPrompt, base64Images)
        
        // 1. تست و بکارگیری چرخشی درگاه‌های OpenAI-Compatible رایگان Edge
        for (modelName in GATEWAY_MODELS) {
            try {
                Log.d(TAG, "Trying VPN-free edge streaming gateway with model=$modelName, images=${base64Images.size}")
                // In streaming mode the callback may already have received growing partial text
                // inside this call before the final result comes back.
                val resultStream = callOpenAiCompatibleGateway(OPENAI_EDGE_GATEWAY_URL, openAiMessages, modelName, stream = true, onPartialResponse = onPartialResponse)
                if (!resultStream.isNullOrBlank()) {
                    val cleaned = cleanGatewayResponse(resultStream)
                    if (cleaned.isNotBlank()) {
                        Log.d(TAG, "VPN-free edge streaming gateway succeeded (model=$modelName, chars=${cleaned.length})")
                        // Sends the final cleaned text once more so the UI ends on the same string
                        // that is returned, even if a footer was trimmed only at the end.
                        onPartialResponse?.invoke(cleaned)
                        return@withContext cleaned
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic catch below
                // and does not fall through to further network attempts.
                throw e
            } catch (e: Exception) {
                // Any other failure is only logged; control drops to the unary attempt for the
                // same model.
                Log.w(TAG, "VPN-free streaming attempt failed for model=$modelName: ${e.message}")
            }

            // Runs when streaming threw, returned null or blank, or produced text that cleaning
            // reduced to blank; with stream=false the callback is never used inside the call.
            try {
                val resultUnary = callOpenAiCompatibleGateway(OPENAI_EDGE_GATEWAY_URL, openAiMessages, modelName, stream = false, onPartialResponse = onPartialResponse)
                if (!resultUnary.isNullOrBlank()) {
                    val cleaned = cleanGatewayResponse(resultUnary)
                    if (cleaned.isNotBlank()) {
                        Log.d(TAG, "VPN-free edge unary gateway succeeded (model=$modelName, chars=${cleaned.length})")
                        onPartialResponse?.invoke(cleaned)
                        return@withContext cleaned
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "VPN-free unary attempt failed for model=$modelName: ${e.message}")
            }
        }

        // 2. تست مسیر دایرکت و پشتیبان Pollinations Native Edge
        try {
            // The direct endpoint is tried with the "openai" model only, using the same messages
            // array.
            val resultDirect = callDirectEdgeEndpoint(openAiMessages, "openai")
            if (!resultDirect.isNullOrBlank()) {
                val cleaned = cleanGatewayResponse(resultDirect)
                if (cleaned.isNotBlank()) {
                    Log.d(TAG, "VPN-free secondary direct endpoint succeeded (${cleaned.length} chars)")
                    onPartialResponse?.invoke(cleaned)
                    return@withContext cleaned
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "VPN-free secondary direct endpoint failed: ${e.message}")
        }

        // 3. پل رله دامنه داخلی
        try {
            // The relay receives the system instruction and prompt both as separate fields and
            // inside the messages array.
            val resultRelay = callDomesticVakilinoRelay(systemInstruction, openAiMessages, userPrompt)
            if (!resultRelay.isNullOrBlank()) {
                val cleaned = cleanGatewayResponse(resultRelay)
                if (cleaned.isNotBlank()) {
                    Log.d(TAG, "ExampleApp domestic relay succeeded (${cleaned.length} chars)")
                    onPartialResponse?.invoke(cleaned)
                    return@withContext cleaned
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "ExampleApp domestic relay not available: ${e.message}")
        }

        // Reached only when every route failed or returned blank text; callers must handle null.
        return@withContext null
    }

    private fun buildOpenAiMessagesArray(
        systemInstruction: String,
        history: List<GroqClient.ChatMessage>,
        userPrompt: String,
        base64Images: List<String>
    ): JSONArray {
        val arr = JSONArray()
        // A blank system instruction is left out entirely rather than sent as an empty system
        // message.
        if (systemInstruction.isNotBlank()) {
            val sysObj = JSONObject()
            sysObj.put("role", "system")
            sysObj.put("content", systemInstruction.trim())
            arr.put(sysObj)
        }

        // Keeps only the last eight entries; with 12 entries, indices 4 to 11 are sent. Blank
        // entries are skipped after this cut, so fewer than eight may remain.
        val recent = if (history.size > 8) history.takeLast(8) else history
        for (msg in recent) {
            // Each history entry is trimmed and capped at 1400 characters to bound the request
            // size.
            val content = msg.text.trim().take(1400)
            if (content.isNotBlank()) {
                // Only "model" and "assistant" become assistant; any other role, including
                // "system", is sent as user.
                val role = when (msg.role) {
                    "model", "assistant" -> "assistant"
                    else -> "user"
                }
                val obj = JSONObject()
                obj.put("role", role)
                obj.put("content", content)
                arr.put(obj)
            }
        }

        // پشتیبانی یکپارچه از تصاویر Vision در پک پیام OpenAI
        val validImages = base64Images.mapNotNull {
            val trimmed = it.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            if (trimmed.startsWith("data:image")) trimmed
            else "data:image/jpeg;base64,$trimmed"
        }

        // Without images the user content is a plain string; with images it becomes an array of
        // typed parts, which is the OpenAI vision message layout.
        if (validImages.isEmpty()) {
            val userObj = JSONObject()
            userObj.put("role", "user")
            // The prompt is capped at 3500 characters but not trimmed, and an empty prompt still
            // produces a user message.
            userObj.put("content", userPrompt.take(3500))
            arr.put(userObj)
        } else {
            val contentArray = JSONArray()
            
            // متن پرامپت
            val textPart = JSONObject()
            textPart.put("type", "text")
            textPart.put("text", userPrompt.take(3500))
            contentArray.put(textPart)
            
            // تصاویر ویژن (حداکثر ۳ تصویر)
            for (imgUrl in validImages.take(3)) {
                val imagePart = JSONObject()
                imagePart.put("type", "image_url")
                val urlObj = JSONObject()
                urlObj.put("url", imgUrl)
                imagePart.put("image_url", urlObj)
                contentArray.put(imagePart)
            }
            
            val userObj = JSONObject()
            userObj.put("role", "user")
            userObj.put("content", contentArray)
            arr.put(userObj)
        }
        return arr
    }

    private suspend fun callOpenAiCompatibleGateway(
        endpointUrl: String,
        messagesArray: JSONArray,
        modelName: String,
        stream: Boolean,
        onPartialResponse: (suspend (String) -> Unit)?
    ): String? {
        val url = URL(endpointUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 9000
        // The read timeout applies to each blocking read, so a stream that keeps sending chunks
        // can run longer than 32 seconds in total.
        connection.readTimeout = 32000
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("Accept", if (stream) "text/event-stream, application/json" else "application/json")
        connection.setRequestProperty("User-Agent", "ExampleAppAndroid/1.0")

        try {
            val root = JSONObject().apply {
                put("model", modelName)
                put("messages", messagesArray)
                put("temperature", 0.4)
                put("private", true)
                put("stream", stream)
            }

            // use closes the output stream after writing; the request is sent by this point or by
            // the responseCode call below.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(root.toString())
                writer.flush()
            }

            val code = connection.responseCode
            // Non-2xx responses return null instead of throwing, so the caller moves on; up to 200
            // characters of the error body are logged, and a failed error read just logs an empty
            // string.
            if (code !in 200..299) {
                val errText = try {
                    connection.errorStream?.let { s: java.io.InputStream ->
                        BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
                    } ?: ""
                } catch (e: Exception) { "" }
                Log.w(TAG, "Gateway HTTP $code for model=$modelName: ${errText.take(200)}")
                return null
            }

            if (!stream) {
                val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                return parseOpenAiJsonOrPlainText(raw)
            }

            // contentBuffer collects text from server-sent "data:" lines, while rawBuffer keeps
            // every other non-empty line in case the server ignored stream=true and sent plain
            // JSON or text.
            val rawBuffer = StringBuilder()
            val contentBuffer = StringBuilder()
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val l = line!!.trim()
                    if (l.startsWith("data:")) {
                        val dataJson = l.removePrefix("data:").trim()
                        // The "[DONE]" sentinel ends reading even if more lines follow.
                        if (dataJson == "[DONE]") break
                        // Data lines that are not JSON objects are ignored.
                        if (dataJson.startsWith("{")) {
                            try {
                                val obj = JSONObject(dataJson)
                                val choices = obj.optJSONArray("choices")
                                if (choices != null && choices.length() > 0) {
                                    val firstChoice = choices.optJSONObject(0)
                                    // محتوای delta اگر خالی باشد، محتوای message جایگزین می‌شود
                                    val chunkStr = firstChoice?.optJSONObject("delta")?.optString("content", "")?.takeIf { it.isNotEmpty() }
                                        ?: firstChoice?.optJSONObject("message")?.optString("content", "")
                                        ?: ""
                                    // An empty delta falls back to message content; a chunk with
                                    // neither leaves the buffers unchanged.
                                    if (chunkStr.isNotEmpty()) {
                                        contentBuffer.append(chunkStr)
                                        // The callback gets the whole cleaned text so far, not
                                        // just the new chunk: chunks "Hel" and "lo" produce "Hel"
                                        // and then "Hello". Each chunk re-cleans the full buffer.
                                        val currentClean = cleanGatewayResponse(contentBuffer.toString())
                                        if (currentClean.isNotEmpty() && onPartialResponse != null) {
                                            onPartialResponse(currentClean)
                                        }
                                    }
                                }
                            } catch (_: Exception) {}
                        }
                    } else if (l.isNotEmpty()) {
                        rawBuffer.append(l).append('\n')
                    }
                }
            }
            // Returns the uncleaned accumulated text; cleaning is done by the caller.
            if (contentBuffer.isNotEmpty()) return contentBuffer.toString()
            val rawText = rawBuffer.toString().trim()
            // Lines are trimmed and rejoined with newlines before parsing, so a non-streamed JSON
            // body still parses as long as no string value spans lines.
            return if (rawText.isEmpty()) null else parseOpenAiJsonOrPlainText(rawText)

        } finally {
            // Runs on every exit path, including the early null return for bad status codes.
            try { connection.disconnect() } catch (_: Exception) {}
        }
    }

    private fun callDirectEdgeEndpoint(messagesArray: JSONArray, modelName: String): String? {
        val url = URL(DIRECT_EDGE_GATEWAY_URL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 9000
        // A slightly shorter read timeout than the gateway call, and the OpenAI-style "stream" and
        // "temperature" fields are not sent here.
        connection.readTimeout = 28000
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json, text/plain")
        connection.setRequestProperty("User-Agent", "ExampleAppAndroid/1.0")

        try {
            val body = JSONObject().apply {
                put("messages", messagesArray)
                put("model", modelName)
                put("private", true)
                put("jsonMode", false)
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val code = connection.responseCode
            // Unlike the gateway call, the error body is neither read nor logged.
            if (code !in 200..299) return null

            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            return parseOpenAiJsonOrPlainText(raw)
        } finally {
            try { connection.disconnect() } catch (_: Exception) {}
        }
    }

    private fun callDomesticVakilinoRelay(
        systemInstruction: String,
        messagesArray: JSONArray,
        userPrompt: String
    ): String? {
        val url = URL(VAKILINO_DOMESTIC_RELAY_URL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // The shortest connect and read timeouts of the three routes. Unlike the other routes, no
        // User-Agent header is set.
        connection.connectTimeout = 6000
        connection.readTimeout = 20000
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json")

        try {
            val body = JSONObject().apply {
                put("system", systemInstruction)
                put("prompt", userPrompt)
                put("messages", messagesArray)
            }

            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
                writer.flush()
            }

            val code = connection.responseCode
            if (code !in 200..299) return null

            val raw = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            return parseOpenAiJsonOrPlainText(raw)
        } finally {
            try { connection.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Lookup order is choices[0].message.content, then choices[0].text, then top-level "reply",
     * "response" and "content". For example {"reply":"hi"} gives "hi", while {"foo":1} or invalid
     * JSON returns the whole trimmed input unchanged. Only empty input gives null.
     */
    private fun parseOpenAiJsonOrPlainText(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("{")) {
            try {
                val obj = JSONObject(trimmed)
                val choices = obj.optJSONArray("choices")
                if (choices != null && choices.length() > 0) {
                    val msg = choices.optJSONObject(0)?.optJSONObject("message")?.optString("content", "")
                    if (!msg.isNullOrBlank()) return msg
                    val delta = choices.optJSONObject(0)?.optString("text", "")
                    if (!delta.isNullOrBlank()) return delta
                }
                val msgContent = obj.optString("reply", "")
                    .ifBlank { obj.optString("response", "") }
                    .ifBlank { obj.optString("content", "") }
                if (msgContent.isNotBlank()) return msgContent
            } catch (_: Exception) {}
        }
        // Plain-text bodies that do not start with "{" are returned as they are, after trimming.
        return trimmed
    }

    internal fun cleanGatewayResponse(raw: String): String {
        // Think blocks are removed before footer detection, so marker positions are measured in
        // the text without them.
        var text = THINK_TAG_REGEX.replace(raw, "").trim()
        val signals = listOf(
            "---\n**Sponsor**",
            "---\n*Support Pollinations",
            "**Support Pollinations.AI:**",
            "🌸 **Ad**"
        )
        // Each marker is searched case-insensitively, and everything from it onward is cut. The
        // markers containing "---" need a bare "\n" after the dashes, so a "\r\n" line ending will
        // not match.
        for (signal in signals) {
            val idx = text.indexOf(signal, ignoreCase = true)
            // A marker at index 20 or earlier is left in place, so a reply is not cut down to
            // almost nothing; with a marker at index 60 only the first 60 characters survive, then
            // trimmed.
            if (idx > 20) {
                text = text.substring(0, idx).trim()
            }
        }
        return text
    }
}
