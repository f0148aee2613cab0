/*
 * Builds the per-index row renderer for a lazy session list, marking each row active or pinned. A
 * row's menu-position callback records both the anchor y and that row's session, so a menu can
 * open beside the right row.
 */
package com.example.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.ChatSession

internal fun SessionListItemContent(
    items: List<ChatSession>,
    currentSessionId: Long?,
    onSelectSession: (ChatSession) -> Unit,
    pinnedSessionIds: State<Set<Long>>,
    targetSessionAnchorY: MutableFloatState,
    targetSessionForMenu: MutableState<ChatSession?>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val session = items[index]
    val isActive = currentSessionId != null && session.id == currentSessionId
    val pinned = pinnedSessionIds.value.contains(session.id)
    SessionListItem(
        session = session,
        isActive = isActive,
        isPinned = pinned,
        onClick = { onSelectSession(session) },
        onMenuPositionUpdate = { y ->
            targetSessionAnchorY.value = y
            targetSessionForMenu.value = session
        },
    )
}
