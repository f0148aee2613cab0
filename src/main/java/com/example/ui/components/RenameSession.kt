/*
 * Saves a session's new title through the DAO, then clears the pending-rename state.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.ChatDao
import com.example.data.ChatSession

internal suspend fun renameSession(
    chatDao: ChatDao?,
    session: ChatSession,
    newTitle: String,
    sessionToRename: MutableState<ChatSession?>,
) {
    chatDao?.updateSessionTitle(session.id, newTitle)
    // Cleared even when chatDao is null.
    sessionToRename.value = null
}
