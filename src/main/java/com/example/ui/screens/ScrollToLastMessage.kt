/*
 * Scrolls a chat list to its final item, counting the extra row shown while a reply streams or
 * loads.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.data.GroqClient
import kotlinx.coroutines.delay

suspend fun scrollToLastMessage(
    messagesList: List<GroqClient.ChatMessage>,
    listState: LazyListState,
    streamingMessageText: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    val streaming = streamingMessageText.value != null
    val loading = isLoading.value
    // One extra list item is shown while a reply is streaming or loading
    val itemCount = messagesList.size + (if (streaming || loading) 1 else 0)
    // Example: 3 messages while streaming give 4 items and target index 3, while an empty list
    // with nothing pending gives -1 and no scroll.
    val lastIndex = itemCount - 1
    if (lastIndex >= 0) {
        delay(60)
        listState.animateScrollToItem(lastIndex)
    }
}
