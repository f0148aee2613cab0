/*
 * Collects streamed chunks into the shared builder and reports the full text so far after each
 * non-empty chunk. A sibling watchdog cancels collection if the builder is still empty when the
 * timeout ends.
 */
package com.example.data

import com.google.firebase.ai.type.GenerateContentResponse
import java.lang.StringBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.firstTokenStreamScope(
    responseFlow: Flow<GenerateContentResponse>,
    accumulated: StringBuilder,
    onPartialResponse: suspend (String) -> Unit,
    firstTokenTimeoutMs: Long
) {
    val streamJob = launch {
        responseFlow.collect { chunk ->
            val text = chunk.text ?: ""
            if (text.isNotEmpty()) {
                accumulated.append(text)
                onPartialResponse(accumulated.toString())
            }
        }
    }

    val watchdogJob = launch {
        firstTokenWatchdog(firstTokenTimeoutMs, accumulated, streamJob)
    }

    // join returns normally even after the watchdog cancels the stream, so callers see an empty
    // builder instead of an exception.
    streamJob.join()
    watchdogJob.cancel()
}
