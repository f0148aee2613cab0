/*
 * Looks up the ids of sessions whose message content matches a query and publishes them as a set.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.ChatDao

internal suspend fun searchMatchingSessionIds(
    chatDao: ChatDao,
    query: String,
    contentMatchingSessionIds: MutableState<Set<Long>>,
) {
    try {
        val ids = chatDao.searchSessionIdsByMessageContent(query)
        contentMatchingSessionIds.value = ids.toSet()
    } catch (e: Exception) {
        contentMatchingSessionIds.value = emptySet()
    }
}
