/*
 * Renders one chat message row in a lazy list, picking a user bubble or an assistant card by the
 * message's role. Each row reads shared Compose state (the profile photo, the id of the message
 * now typing, and a map of ids served from cache), so a change to any of them recomposes the
 * affected rows. Action objects are remembered and keyed on their inputs, so one instance is
 * reused across recompositions while the message, clipboard and context stay the same.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.ClipboardManager
import com.example.data.GroqClient

internal class ChatMessageItem(
    private val items: List<GroqClient.ChatMessage>,
    private val userInitial: String,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val cachedMessageIds: SnapshotStateMap<Long, Boolean>,
    private val profilePhotoUri: MutableState<String?>,
    private val previewChatImageUri: MutableState<String?>,
    private val typingMessageId: MutableState<Long?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index comes from the lazy list and must stay below items.size, or this lookup
        // throws.
        val messageItem = items[index]
        // Any role other than exactly "user" falls through to the assistant card.
        if (messageItem.role == "user") {
            UserMessageBubble(
                messageItem,
                profilePhotoUri.value,
                userInitial,
                remember(clipboardManager, messageItem, context) {
                    CopyMessageAction(clipboardManager, messageItem, context)
                },
                remember { PreviewImageClick(previewChatImageUri) }
            )
        } else {
            var isTyping: Boolean = false
            // An id of 0 is never shown as typing, even if typingMessageId also holds 0.
            if (messageItem.id != 0L) {
                if (typingMessageId.value == messageItem.id) {
                    isTyping = true
                }
            }
            var fromCache: Boolean = false
            // Ids never put in the map return null, so a missing entry and false both count as not
            // cached.
            if (cachedMessageIds.get(messageItem.id) == true) {
                fromCache = true
            }
            AssistantMessageCard(
                messageItem,
                isTyping,
                false,
                fromCache,
                remember(messageItem) { ClearTypingIdAction(messageItem, typingMessageId) },
                remember(clipboardManager, messageItem, context) {
                    CopyResponseAction(clipboardManager, messageItem, context)
                },
                remember(messageItem, context) { ShareResponseAction(context, messageItem) }
            )
        }
    }
}
