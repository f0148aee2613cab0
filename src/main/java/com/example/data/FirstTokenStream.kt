/*
 * Runs a streamed response under a first-token timeout; the coroutine scope makes the call wait
 * until both the stream and its watchdog have finished.
 */
package com.example.data

import com.google.firebase.ai.type.GenerateContentResponse
import java.lang.StringBuilder
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow

internal suspend fun firstTokenStream(
    responseFlow: Flow<GenerateContentResponse>,
    accumulated: StringBuilder,
    onPartialResponse: suspend (String) -> Unit,
    firstTokenTimeoutMs: Long
) {
    coroutineScope {
        firstTokenStreamScope(responseFlow, accumulated, onPartialResponse, firstTokenTimeoutMs)
    }
}
