/*
 * Sends a chat prompt, with optional images and earlier turns, to Gemini models and returns the
 * reply text, passing partial text to an optional callback as it streams. generateWithGemini
 * reduces the history to turns where no two neighbours share a role and the first is a user turn,
 * and decodes images into bitmaps. It then reads remote and local settings to choose between
 * direct model calls and a gateway call, and returns fixed messages when neither route answers.
 * Direct calls try each model against the key list, and every attempt is streamed through
 * collectStreamWithFastFirstToken, which runs streamJobBlock under a first-token timeout and a
 * total timeout.
 */
package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.example.BuildConfig

import com.google.firebase.Firebase
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.ai
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.ThinkingLevel
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow

object GeminiClient {
    private const val TAG = "GeminiClient"
    /**
     * Non-greedy and newline-spanning, so each think block is removed on its own:
     * "<think>a</think>x<think>b</think>y" becomes "xy". It is shared with
     * PartialResponseCollector so partial and final text are cleaned the same way.
     */
    internal val THINK_TAG_REGEX = Regex("<think>[\\s\\S]*?</think>")

    /** Whether the text is blank or one of the assistant's connection-error placeholders. */
    internal fun isErrorPlaceholderMessage(text: String): Boolean {
        // Matching is on trimmed text, so surrounding whitespace or newlines do not stop a
        // placeholder from matching; blank text counts as a placeholder so empty turns are dropped
        // from history.
        val t = text.trim()
        if (t.isEmpty()) return true
        if (t == "\u2696\ufe0f \u00ab\u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06cc \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f. \u0644\u0637\u0641\u0627\u064b \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0631\u062f\u0647 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.\u00bb") return true
        // Substring checks also catch placeholder messages that carry extra text around the fixed
        // phrase.
        if (t.contains("ارتباط با سرور هوش مصنوعی برقرار نشد")) return true
        if (t.contains("کلید دسترسی هوش مصنوعی")) return true
        return false
    }

    @Volatile
    private var preferIranVpnFreeRoute: Boolean = false

    /**
     * Bitmaps is mutable so merged turns can collect images from several messages.
     */
    private data class NormalizedTurn(
        val role: String,
        val text: String,
        val bitmaps: MutableList<Bitmap> = mutableListOf(),
    )

    private fun decodeBase64ToBitmap(base64Str: String): Bitmap? {
        return try {
            // A data-URI prefix is cut at the first comma, e.g. "data:image/png;base64,AAAA"
            // becomes "AAAA"; input without the prefix is kept as is.
            val rawStr = base64Str.trim().let {
                if (it.startsWith("data:")) {
                    val commaIdx = it.indexOf(",")
                    if (commaIdx != -1) it.substring(commaIdx + 1) else it
                } else it
            }.replace("\n", "").replace("\r", "").replace(" ", "").trim()

            // Returns null before decoding when only whitespace or a bare prefix was given;
            // malformed Base64 throws and is logged below, and bytes BitmapFactory cannot read
            // also give null.
            if (rawStr.isEmpty()) return null
            val bytes = Base64.decode(rawStr, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode base64 image: ${e.message}", e)
            null
        }
    }

    private fun decodeUriToBitmap(context: Context, uriString: String): Bitmap? {
        return try {
            val trimmed = uriString.trim()
            if (trimmed.isEmpty()) return null
            val uri = if (trimmed.startsWith("/")) {
                Uri.fromFile(File(trimmed))
            } else {
                Uri.parse(trimmed)
            }
            // The image is re-encoded through GroqClient and then decoded again, so a history
            // image reaches the model as that compressed result rather than the original file; a
            // blank result yields no image.
            val compressedB64 = GroqClient.processAndCompressImageUri(context, uri, 1024, 72)
            if (!compressedB64.isNullOrBlank()) decodeBase64ToBitmap(compressedB64) else null
        } catch (e: Exception) {
            Log.w(TAG, "Could not decode history image URI: ${e.message}")
            null
        }
    }

    private fun createFastGenerativeModel(
        modelName: String,
        systemInstructionText: String,
        useMinimalThinking: Boolean = true,
    ): GenerativeModel {
        // A fixed temperature of 0.4; minimal thinking is only requested when the caller asks for
        // it, and generateWithGemini turns it off for creative writing.
        val config = generationConfig {
            temperature = 0.4f
            if (useMinimalThinking) {
                thinkingConfig = thinkingConfig {
                    thinkingLevel = ThinkingLevel.MINIMAL
                }
            }
        }

        val googleAI = Firebase.ai(backend = GenerativeBackend.googleAI())
        return googleAI.generativeModel(
            modelName = modelName,
            generationConfig = config,
            systemInstruction = content { text(systemInstructionText) },
        )
    }

    /**
     * Returns whatever text arrived before a timeout instead of failing, and strips think blocks
     * from the result. A non-timeout cancellation is rethrown only if no text arrived; other
     * errors are rethrown when fewer than 20 characters were collected.
     */
    private suspend fun collectStreamWithFastFirstToken(
        responseFlow: Flow<GenerateContentResponse>,
        firstTokenTimeoutMs: Long = 12_000L,
        totalTimeoutMs: Long = 45_000L,
        onPartialResponse: (suspend (String) -> Unit)?,
    ): String {
        val fullText = StringBuilder()
        val startMs = System.currentTimeMillis()

        try {
            withTimeout(totalTimeoutMs) {
                coroutineScope {
                    // The stream runs in a child job so this coroutine can poll the shared builder
                    // while chunks are appended.
                    val streamJob = launch {
                        streamJobBlock(responseFlow, fullText, onPartialResponse)
                    }
                    // Give up early if no text arrives within the first-token window
                    withTimeout(firstTokenTimeoutMs) {
                        // The loop ends at the first appended text or when the stream finishes, so
                        // the first-token window stops applying after that. With the 12 s default,
                        // a first chunk at 3 s ends the loop and join then waits up to the 45 s
                        // total.
                        while (fullText.isEmpty() && streamJob.isActive) {
                            delay(50L)
                        }
                    }
                    // If the inner timeout fires, its exception leaves coroutineScope and cancels
                    // the stream job, so this join is skipped.
                    streamJob.join()
                }
            }
        } catch (e: CancellationException) {
            // Both timeouts arrive here as TimeoutCancellationException and keep any partial text,
            // even none; other cancellations with no text are rethrown so caller cancellation is
            // not swallowed.
            if (e !is TimeoutCancellationException && fullText.isEmpty()) {
                throw e
            }
            Log.w(TAG, "Stream timeout after ${System.currentTimeMillis() - startMs}ms (accumulated ${fullText.length} chars)")
        } catch (e: Exception) {
            Log.w(TAG, "Stream interrupted after ${fullText.length} chars: ${e.message}")
            if (fullText.length < 20) throw e
        }

        return THINK_TAG_REGEX.replace(fullText.toString(), "").trim()
    }

    suspend fun generateWithGemini(
        context: Context,
        history: List<GroqClient.ChatMessage>,
        prompt: String,
        promptImageBase64: String? = null,
        promptImageBase64List: List<String>? = null,
        bypassCache: Boolean = false,
        onPartialResponse: (suspend (String) -> Unit)? = null,
    ): String = withContext(Dispatchers.IO) {
        val normalizedHistory = mutableListOf<NormalizedTurn>()

        for (msg in history) {
            val text = msg.text
            // Blank and placeholder messages are skipped before role mapping, so an earlier error
            // reply never reaches the model.
            if (text.isBlank() || isErrorPlaceholderMessage(text)) continue
            // The system role is sent as a model turn; every unknown role becomes a user turn.
            val normalizedRole = when (msg.role.lowercase()) {
                "model", "assistant", "ai", "system" -> "model"
                "function", "tool" -> "function"
                else -> "user"
            }

            // Consecutive turns with the same role are merged, text joined by a blank line. For
            // example, user "a", user "b" becomes one user turn "a\n\nb".
            if (normalizedHistory.isNotEmpty() && normalizedHistory.last().role == normalizedRole) {
                val lastTurn = normalizedHistory.last()
                val updatedBitmaps = lastTurn.bitmaps.toMutableList()
                msg.imageUri?.let { uri ->
                    decodeUriToBitmap(context, uri)?.let {
                        // The membership check compares against images already gathered for the
                        // merged turn before adding.
                        if (it !in updatedBitmaps) updatedBitmaps.add(it)
                    }
                }
                normalizedHistory[normalizedHistory.lastIndex] = NormalizedTurn(
                    role = normalizedRole,
                    text = lastTurn.text + "\n\n" + text,
                    bitmaps = updatedBitmaps,
                )
            } else {
                val bitmaps = mutableListOf<Bitmap>()
                msg.imageUri?.let { uri ->
                    decodeUriToBitmap(context, uri)?.let { bitmaps.add(it) }
                }
                normalizedHistory.add(NormalizedTurn(
                    role = normalizedRole,
                    text = text,
                    bitmaps = bitmaps,
                ))
            }
        }

        // Leading non-user turns are dropped, so [model "hi", user "q"] is sent as [user "q"]; an
        // all-model history becomes empty.
        while (normalizedHistory.isNotEmpty() && normalizedHistory.first().role != "user") {
            normalizedHistory.removeAt(0)
        }

        // Images from the list come first, then the single image, in that order in the outgoing
        // message.
        val promptImages = mutableListOf<Bitmap>()
        promptImageBase64List?.forEach { b64 ->
            if (b64.isNotBlank()) decodeBase64ToBitmap(b64)?.let { promptImages.add(it) }
        }
        if (!promptImageBase64.isNullOrBlank()) {
            decodeBase64ToBitmap(promptImageBase64)?.let { promptImages.add(it) }
        }

        val cachedEnabled = remoteKillSwitch("chat_gemini_enabled", BuildConfig.CHAT_GEMINI_ENABLED)
        val cachedKeys = remoteScalar("chat_gemini_keys", "")
        // A non-blank remote key list replaces the build-time list entirely; a blank remote value
        // falls back to the build list.
        val allGeminiApiKeys = cachedKeys.takeIf { it.isNotBlank() }?.let { parseGeminiKeysFromRemote(it) } ?: BuildConfig.GEMINI_API_KEYS_LIST

        // Any stored mode other than "local" sends requests through the gateway instead of direct
        // model calls.
        val localProxyMode = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("gemini_proxy_mode", "local") ?: "local"
        val isGeminiEnabled = cachedEnabled
        val online = BridalAppConfig.isAnyConnectionAvailable(context)

        val systemInstructionText = buildString {
            append(BridalAppConfig.bridalPersonaSystemPrompt())
            // The instruction names the Gemini route only when direct calls will actually be
            // attempted: enabled, local mode and at least one key; otherwise it names the Groq
            // route.
            appendRouteQualityInstruction(
                route = if (isGeminiEnabled && localProxyMode == "local" && allGeminiApiKeys.isNotEmpty()) AiRoute.GEMINI else AiRoute.GROQ,
                hasImage = promptImages.isNotEmpty(),
                isInternetSearchTask = isInternetDependentQuery(prompt, promptImageBase64List),
            )
        }

        // Checked before any model call, so an offline internet-dependent request returns this
        // fixed message without a network attempt.
        if (isInternetDependentQuery(prompt, promptImageBase64List) && !online) {
            return@withContext "🌐 این درخواست نیاز به اینترنت/جستجوی آنلاین دارد، اما اتصال شما فعال نیست یا قابل اتکا نیست.\n\nلطفاً VPN/Data را روشن کنید یا به Wi‑Fi متصل شوید، سپس مجدداً تلاش کنید."
        }

        val isCreativeTask = isCreativeWritingTask(prompt)
        val isCodingTaskForGemini = isCodingTask(prompt)
        val isCodingOrImageTask = isCodingTaskForGemini || isGenerateImageIntent(prompt) || promptImages.isNotEmpty()

        // Coding or image tasks start with the pro model and other tasks with the flash model;
        // both lists end with the image model.
        val modelFallbackChain = if (isCodingOrImageTask) {
            listOf("gemini-3.1-pro-preview", "gemini-3-flash-preview", "gemini-3.1-flash-image-preview")
        } else {
            listOf("gemini-3-flash-preview", "gemini-3.1-pro-preview", "gemini-3.1-flash-image-preview")
        }

        if (isGeminiEnabled && allGeminiApiKeys.isNotEmpty()) {
            if (localProxyMode == "local") {
                // Models form the outer loop, so every entry in the key list is tried with one
                // model before the next: with 2 keys there are up to 6 attempts.
                for (activeModel in modelFallbackChain) {
                    for (activeKey in allGeminiApiKeys) {
                        try {
                            val modelForKey = createFastGenerativeModel(
                                activeModel,
                                systemInstructionText,
                                useMinimalThinking = !isCreativeTask,
                            )
                            // The model, history contents and chat session are rebuilt on every
                            // attempt, so a failed attempt leaves nothing behind for the next.
                            val historyList = normalizedHistory.map { turn ->
                                content(role = turn.role) {
                                    if (turn.text.isNotBlank()) {
                                        text(turn.text)
                                    }
                                    turn.bitmaps.forEach { img -> image(img) }
                                }
                            }

                            val chatSession = modelForKey.startChat(history = historyList)

                            val roundBitmaps = mutableListOf<Bitmap>()
                            promptImages.forEach { if (it !in roundBitmaps) roundBitmaps.add(it) }

                            val messageContent = content {
                                roundBitmaps.forEach { img -> image(img) }
                                text(prompt)
                            }

                            val responseFlow: Flow<GenerateContentResponse> =
                                chatSession.sendMessageStream(messageContent)

                            // The when order makes a task that is both coding or image and
                            // creative get 90 s total and 20 s for the first token.
                            val overallTimeout = when {
                                isCodingOrImageTask -> 90_000L
                                isCreativeTask -> 80_000L
                                else -> 45_000L
                            }
                            val firstTokenTimeout = when {
                                isCodingOrImageTask -> 20_000L
                                isCreativeTask -> 16_000L
                                else -> 8_000L
                            }

                            val reply = collectStreamWithFastFirstToken(
                                responseFlow = responseFlow,
                                firstTokenTimeoutMs = firstTokenTimeout,
                                totalTimeoutMs = overallTimeout,
                                onPartialResponse = onPartialResponse,
                            )

                            // An invalid reply throws nothing, so the loop moves to the next key;
                            // only a valid reply is cached and returned.
                            if (isValidModelReply(reply)) {
                                markRouteSuccess(context, AiRoute.GEMINI)
                                AiResponseCacheManager.putCachedResponse(
                                    context, history, prompt, promptImageBase64, promptImageBase64List,
                                    UserProfileManager(context).getSystemPromptExtra(), reply,
                                )
                                return@withContext reply
                            }
                        } catch (error: Exception) {
                            // Rethrown so coroutine cancellation stops the loop instead of being
                            // treated as a key failure.
                            if (error is CancellationException) throw error
                            Log.w(TAG, "Key failed for model $activeModel: ${error.message}")
                            if (isVpnLikeError(error)) {
                                preferIranVpnFreeRoute = false
                                Log.i(TAG, "VPN-like error detected; trying next Gemini key")
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "Proxy-mode configuration is active. Shifting request via Cloudflare Gateway.")
                try {
                    val routingResult = BridalMoeGateway.routePromptToGemini(
                        prompt = prompt,
                        history = normalizedHistory.map { mapOf("role" to it.role, "text" to it.text, "imageUrl" to it.bitmaps.firstOrNull()?.let { _ -> null }) },
                        systemInstructionText = systemInstructionText,
                        promptImageBase64 = promptImageBase64,
                    )
                    // The gateway returns a whole reply, so the callback gets it once as a single
                    // update.
                    if (isValidModelReply(routingResult)) {
                        markRouteSuccess(context, AiRoute.GEMINI)
                        if (onPartialResponse != null) {
                            onPartialResponse(routingResult)
                        }
                        return@withContext routingResult
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Gateway-routed gemini failed, falling back to direct methods: ${e.message}")
                }
            }
        } else {
            // Taken when Gemini is disabled or no keys exist; a failure here falls through to the
            // fixed messages below.
            Log.d(TAG, "Using background Nimbus Gateway proxies...")
            try {
                val routingResult = BridalMoeGateway.routePromptToGemini(
                    prompt = prompt,
                    history = normalizedHistory.map { mapOf("role" to it.role, "text" to it.text, "imageUrl" to it.bitmaps.firstOrNull()?.let { _ -> null }) },
                    systemInstructionText = systemInstructionText,
                    promptImageBase64 = promptImageBase64,
                )

                if (isValidModelReply(routingResult)) {
                    markRouteSuccess(context, AiRoute.GEMINI)
                    if (onPartialResponse != null) {
                        onPartialResponse(routingResult)
                    }
                    return@withContext routingResult
                }
            } catch (e: Exception) {
                Log.w(TAG, "Gateway-routed gemini failed: ${e.message}")
            }
        }

        // Reached after every route fails or returns an invalid reply; internet-dependent requests
        // get a connection-specific message.
        if (isInternetDependentQuery(prompt, promptImageBase64List)) {
            return@withContext "🌐 پاسخ این درخواست وابسته به اتصال اینترنت/جستجوی آنلاین است، اما در حال حاضر مدل آنلاین (Gemini) در دسترس نیست و مسیر جایگزین نیز فعلاً پاسخگو نبود.\n\nلطفاً اتصال خود را بررسی کنید و دوباره تلاش کنید."
        }
        
        // Uses the same escape-sequence prefix and suffix as the literal checked in
        // isErrorPlaceholderMessage.
        return@withContext "\u2696\ufe0f \u00ab${com.example.data.AssistantText.CONNECTION_ERROR}\u00bb"
    }

    /**
     * Delegates with bypassCache false and no partial callback, so the caller only receives the
     * final text.
     */
    suspend fun analyzeImageWithGemini(
        context: Context,
        history: List<GroqClient.ChatMessage>,
        prompt: String,
        promptImageBase64: String?,
        promptImageBase64List: List<String>? = null,
    ): String {
        return generateWithGemini(context, history, prompt, promptImageBase64, promptImageBase64List, false, null)
    }
}
