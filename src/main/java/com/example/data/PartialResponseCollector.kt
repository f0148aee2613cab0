/*
 * Collects streamed Gemini responses into a shared builder and reports the cleaned text received
 * so far after each non-empty chunk.
 */
package com.example.data

import com.google.firebase.ai.type.GenerateContentResponse

import kotlinx.coroutines.flow.FlowCollector

internal class PartialResponseCollector(
    private val accumulated: StringBuilder,
    private val onPartialResponse: (suspend (String) -> Unit)?,
) : FlowCollector<GenerateContentResponse> {
    /**
     * The callback receives the cumulative text, not the delta; an unclosed think block is not
     * removed until its closing tag arrives, e.g. "<think>x" then "</think>Hi" reports "<think>x",
     * then "Hi".
     */
    override suspend fun emit(value: GenerateContentResponse) {
        val delta = value.text
        if (!delta.isNullOrEmpty()) {
            accumulated.append(delta)
            val clean =
                accumulated.toString()
                    .replace(GeminiClient.THINK_TAG_REGEX, "")
                    .trimStart()
            if (clean.isNotEmpty()) {
                onPartialResponse?.invoke(clean)
            }
        }
    }
}
