/*
 * Runs a response stream to completion through PartialResponseCollector, appending every chunk to
 * the caller's builder.
 */
package com.example.data

import com.google.firebase.ai.type.GenerateContentResponse

import kotlinx.coroutines.flow.Flow

internal suspend fun streamJobBlock(
    responseFlow: Flow<GenerateContentResponse>,
    accumulated: StringBuilder,
    onPartialResponse: (suspend (String) -> Unit)?,
) {
    // Suspends until the flow ends; cancelling the enclosing job stops collection, leaving the
    // builder with what arrived.
    responseFlow.collect(PartialResponseCollector(accumulated, onPartialResponse))
}
