/*
 * Sends one chatbot question through a single suspend function. It makes sure a chat session
 * exists, turns an attached image into a URL and Base64 payload, and saves the user's message. It
 * then takes the reply from the response cache or streams it from GroqClient. Compose state passed
 * in by the caller is shared with the UI: isLoading and streamingMessageText show progress while
 * the reply arrives, and typingMessageId and cachedMessageIds mark the saved reply. Whether the
 * call succeeds or throws, the finally block clears the streaming text and the loading flag.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.data.ChatDao
import com.example.data.ChatMessageEntity
import com.example.data.ChatSession
import com.example.data.AiResponseCacheManager
import com.example.data.GroqClient
import com.example.data.UserProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Must be called from a coroutine; when chatDao is null nothing is stored, and inserted ids read
 * as 0.
 */
suspend fun sendChatbotMessage(
    userQuery: String,
    chatDao: ChatDao?,
    currentImageUri: Uri?,
    context: Context,
    cachedMessageIds: SnapshotStateMap<Long, Boolean>,
    currentSessionId: MutableState<Long?>,
    databaseMessages: State<List<ChatMessageEntity>>,
    isLoading: MutableState<Boolean>,
    streamingMessageText: MutableState<String?>,
    typingMessageId: MutableState<Long?>
) {
    // Set from inside the streaming callback when a chunk carries the error marker; it later keeps
    // the reply from being marked for typing or the cache badge.
    var isOfflineError = false
    // Kept locally so the session id created below is used by both inserts and is still known in
    // the catch block.
    var activeSessionId = currentSessionId.value

    // History is read before the user's message is inserted, so it holds only earlier turns; the
    // new question is sent separately as the prompt.
    try {
        // Construct structured ChatHistory payload from DB messages
        val history = databaseMessages.value.map { msg ->
            GroqClient.ChatMessage(msg.role, msg.text, msg.imageUri)
        }

        if (activeSessionId == null) {
            // A 45-character question gives its first 30 characters plus "...", 33 in all;
            // questions of 30 characters or fewer are used whole.
            val title = if (userQuery.length > 30) userQuery.take(30) + "..." else userQuery
            activeSessionId = chatDao?.insertSession(ChatSession(title = title)) ?: 0L
            // Writing the id back lets the next call reuse this session instead of creating
            // another.
            currentSessionId.value = activeSessionId
        }

        val imageUriString = currentImageUri?.toString()

        var imageUrlForGroq: String?
        var base64ImageString: String? = null
        
        if (currentImageUri != null) {
            try {
                // First is the stored image URL, second the Base64 payload
                val pair = withContext(Dispatchers.IO) {
                    processImageUriPair(context, currentImageUri)
                }
                val imageUrl = pair.first
                base64ImageString = pair.second
                // A blank URL from processing falls back to the raw URI string.
                imageUrlForGroq = if (imageUrl.isNullOrBlank()) imageUriString else imageUrl
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure no Base64 payload is sent and the raw URI string is stored with the
                // message.
                imageUrlForGroq = imageUriString
            }
        } else {
            imageUrlForGroq = imageUriString
        }

        // Save the user's message
        chatDao?.insertMessage(
            ChatMessageEntity(
                sessionId = activeSessionId,
                role = "user",
                text = userQuery,
                imageUri = imageUrlForGroq
            )
        )
        
        // The smart cache answers a question asked before without going to the network.
        val cachedReply = withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher; a null result means no cached answer, which sends the
            // request to GroqClient below.
            AiResponseCacheManager.getCachedResponse(
                context, history, userQuery, base64ImageString, null, UserProfileManager(context).getSystemPromptExtra()
            )
        }
        // Otherwise the response comes from GroqClient with streaming callbacks
        val aiResponseText = cachedReply ?: GroqClient.getLegalResponse(
            context = context,
            history = history,
            prompt = userQuery,
            promptImageBase64 = base64ImageString,
            onPartialResponse = { chunk ->
                // Discard empty or blank chunks (e.g. empty initial emissions)
                if (chunk.isEmpty() || chunk.isBlank()) return@getLegalResponse
                
                // A chunk carrying the error marker means the request failed
                if (chunk.contains("\u2696\uFE0F")) {
                    // The marked chunk is not shown, but whatever text the request finally returns
                    // is still saved as the reply.
                    isOfflineError = true
                    return@getLegalResponse
                }
                
                isLoading.value = false
                streamingMessageText.value = chunk
            }
        )

        // Each chunk replaced the preview rather than appending to it; the preview is dropped once
        // the full reply text is returned.
        streamingMessageText.value = null
        
        // A null DAO yields id 0, which skips the marking below.
        val newMsgId = chatDao?.insertMessage(
            ChatMessageEntity(
                sessionId = activeSessionId,
                role = "model",
                text = aiResponseText
            )
        ) ?: 0L
        
        if (!isOfflineError && newMsgId > 0) {
            // Only a reply taken from the cache is marked for the cache badge.
            if (cachedReply != null && aiResponseText != "\u2696\uFE0F \u00AB\u0627\u0631\u062A\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06CC \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062F. \u0644\u0637\u0641\u0627\u064B \u0627\u062A\u0635\u0627\u0644 \u0627\u06CC\u0646\u062A\u0631\u0646\u062A \u062E\u0648\u062F \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u06A9\u0631\u062F\u0647 \u0648 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F.\u00BB") {
                // The comparison with the fixed error text keeps a cached error reply from getting
                // the cache badge.
                cachedMessageIds[newMsgId] = true
            }
            // Any reply saved without a marked chunk becomes the typing message, whether it came
            // from the cache or the network.
            typingMessageId.value = newMsgId
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Store a fallback error reply in Persian
        streamingMessageText.value = null
        
        // Prefers the shared session id and falls back to the local one; if session creation
        // itself threw, both are null and no error reply is stored.
        val activeSession = currentSessionId.value ?: activeSessionId
        
        if (activeSession != null) {
            chatDao?.insertMessage(
                ChatMessageEntity(
                    sessionId = activeSession,
                    role = "model",
                    text = "\u2696\uFE0F \u00AB\u0627\u0631\u062A\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06CC \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062F. \u0644\u0637\u0641\u0627\u064B \u0627\u062A\u0635\u0627\u0644 \u0627\u06CC\u0646\u062A\u0631\u0646\u062A \u062E\u0648\u062F \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u06A9\u0631\u062F\u0647 \u0648 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F.\u00BB"
                )
            )
        }
    } finally {
        streamingMessageText.value = null
        // Runs on success, failure and cache hits alike, so loading ends even when no chunk ever
        // arrived.
        isLoading.value = false
    }
}
