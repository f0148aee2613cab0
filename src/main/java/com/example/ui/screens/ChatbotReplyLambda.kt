package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class ChatbotReplyLambda(
	private val didStreamLive: Ref.BooleanRef,
	private val isLoadingState: MutableState<Boolean>,
	private val streamingMessageTextState: MutableState<String?>
) {
	// Pushes each partial reply to the UI state on the main thread.
	suspend fun invoke(reply: String) {
		withContext(Dispatchers.Main) {
			// The Ref shares this flag with the caller, which can then see that a chunk arrived.
			didStreamLive.element = true
			// Loading ends on the first chunk.
			isLoadingState.value = false
			streamingMessageTextState.value = reply
		}
	}
}
