/*
 * Asks IranVpnFreeAiClient for a streamed answer and caches any non-blank result under the prompt,
 * history, images and extra system text. It returns null on blank output or on errors.
 */
package com.example.data

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException

suspend fun tryVpnFreeGateway(
    fullSystemInstruction: String,
    cleanHistory: List<GroqClient.ChatMessage>,
    userPromptText: String,
    allBase64Images: List<String>,
    onPartialResponse: suspend (String) -> Unit,
    context: Context,
    promptImageBase64: String?,
    promptImageBase64List: List<String>?,
    systemPromptExtra: String?
): String? {
    return try {
        val result = IranVpnFreeAiClient.generateVpnFreeResponse(
            fullSystemInstruction, cleanHistory, userPromptText, allBase64Images, onPartialResponse
        )
        if (!result.isNullOrBlank()) {
            // A null systemPromptExtra is cached under an empty string.
            AiResponseCacheManager.putCachedResponse(
                context, cleanHistory, userPromptText, promptImageBase64, promptImageBase64List, systemPromptExtra.orEmpty(), result
            )
            result
        } else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("GeminiClient", "IranVpnFreeAiClient error: ${e.message}")
        null
    }
}
