/*
 * Removes a session's messages and session row through the DAO, calls removeSessionReferences for
 * its id, then clears the pending-deletion state.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.ChatDao
import com.example.data.ChatSession
import com.example.data.ChatSessionPreferences

internal suspend fun deleteChatSession(
    chatDao: ChatDao?,
    session: ChatSession,
    context: Context,
    sessionToDelete: MutableState<ChatSession?>,
) {
    chatDao?.deleteMessagesForSession(session.id)
    chatDao?.deleteSession(session.id)
    ChatSessionPreferences.removeSessionReferences(context, session.id)
    // This reset happens even when chatDao is null and nothing was deleted.
    sessionToDelete.value = null
}
