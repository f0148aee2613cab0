package com.example.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChatDao
import com.example.data.ChatSession
import com.example.data.ChatSessionPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

internal val GoldPrimary = Color(0xFFD4AF37)
internal val TextSecondaryGrey = Color(0xFF9A9AA3)
internal val TextWarmWhite = Color(0xFFF6F0E4)
internal val IosGlassWhite = Color(0xFFF2F2F7)
internal val IosCoralRed = Color(0xFFFF6B5E)

private typealias DrawerLambdas = `ComposableSingletons$ChatbotLuxuryDrawerKt`

/**
 * The chatbot's history drawer: new chat, search over titles and message text, and per session a menu to pin,
 * archive, rename or delete it. Pins and archive marks live in ChatSessionPreferences.
 */
@Composable
fun ChatbotLuxuryDrawer(
    chatDao: ChatDao?,
    currentSessionId: Long?,
    onSelectSession: (ChatSession) -> Unit,
    onNewChat: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    remember { ChatSessionPreferences.init(context) }
    val sessions by remember(chatDao) { chatDao?.getAllSessions() ?: flowOf(emptyList()) }.collectAsState(initial = emptyList())
    val pinnedSessionIds = ChatSessionPreferences.pinnedSessions.collectAsState()
    val archived by ChatSessionPreferences.archivedSessions.collectAsState()
    var query by remember { mutableStateOf("") }
    var showArchived by remember { mutableStateOf(false) }
    val contentMatchingSessionIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val searchFocusRequester = remember { FocusRequester() }
    val targetSessionAnchorY = remember { mutableFloatStateOf(0f) }
    val targetSessionForMenu = remember { mutableStateOf<ChatSession?>(null) }
    val sessionToRename = remember { mutableStateOf<ChatSession?>(null) }
    val sessionToDelete = remember { mutableStateOf<ChatSession?>(null) }
    var rootY by remember { mutableFloatStateOf(0f) }

    LaunchedEffect(query, chatDao) {
        val q = query.trim()
        if (q.isEmpty() || chatDao == null) {
            contentMatchingSessionIds.value = emptySet()
        } else {
            delay(250)
            searchMatchingSessionIds(chatDao, q, contentMatchingSessionIds)
        }
    }
    val q = query.trim()
    // Pinned sessions first; otherwise the DAO's newest-first order stays.
    val visible = sessions
        .filter { (it.id in archived) == showArchived }
        .filter { q.isEmpty() || it.title.contains(q, ignoreCase = true) || it.id in contentMatchingSessionIds.value }
        .sortedByDescending { it.id in pinnedSessionIds.value }

    Box(Modifier.fillMaxSize().onGloballyPositioned { rootY = it.positionInRoot().y }) {
        Column(Modifier.fillMaxSize().padding(top = 8.dp, bottom = 100.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, content = DrawerLambdas.backIcon)
                Text("تاریخچه گفتگوها", Modifier.weight(1f), color = TextWarmWhite, fontSize = 15.sp)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).focusRequester(searchFocusRequester)
                    .testTag("chat_session_search"),
                placeholder = { Text("جستجو در گفتگوها", color = TextSecondaryGrey, fontSize = 13.sp) },
                singleLine = true,
                leadingIcon = {
                    IconButton(onClick = { requestSearchFocus(searchFocusRequester) }, content = DrawerLambdas.searchIcon)
                },
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { query = "" }, content = DrawerLambdas.clearSearchIcon) }
                } else null,
                shape = RoundedCornerShape(14.dp),
            )
            Box(Modifier.fillMaxWidth().clickable(onClick = onNewChat), content = { DrawerLambdas.newChatRow() })
            LazyColumn(Modifier.weight(1f)) {
                items(
                    count = visible.size,
                    key = { visible[it].id },
                    contentType = ItemContentTypeFunction(DefaultItemContentType, visible),
                    itemContent = SessionListItemContent(
                        visible, currentSessionId, onSelectSession, pinnedSessionIds, targetSessionAnchorY, targetSessionForMenu,
                    ),
                )
            }
            Text(
                if (showArchived) "بازگشت به گفتگوها" else "گفتگوهای بایگانی‌شده (${archived.size})",
                Modifier.fillMaxWidth().clickable { showArchived = !showArchived }.padding(horizontal = 18.dp, vertical = 10.dp),
                color = TextSecondaryGrey,
                fontSize = 12.sp,
            )
        }

        // The session menu opens under the row that asked for it; a tap outside closes it.
        val menuSession = targetSessionForMenu.value
        if (menuSession != null) {
            val pinned = menuSession.id in pinnedSessionIds.value
            val isArchived = menuSession.id in archived
            Box(Modifier.fillMaxSize().clickable { targetSessionForMenu.value = null })
            Column(
                Modifier.offset { IntOffset(0, (targetSessionAnchorY.floatValue - rootY).toInt()) }
                    .padding(horizontal = 24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF26262C)),
            ) {
                DropdownMenuItem(
                    text = { Text(if (pinned) "برداشتن سنجاق" else "سنجاق کردن", color = TextWarmWhite) },
                    onClick = { ChatSessionPreferences.togglePin(context, menuSession.id); targetSessionForMenu.value = null },
                )
                DropdownMenuItem(
                    text = { Text(if (isArchived) "خروج از بایگانی" else "بایگانی", color = TextWarmWhite) },
                    onClick = {
                        if (isArchived) ChatSessionPreferences.unarchiveSession(context, menuSession.id)
                        else ChatSessionPreferences.archiveSession(context, menuSession.id)
                        targetSessionForMenu.value = null
                    },
                )
                DropdownMenuItem(
                    text = { Text("تغییر نام", color = TextWarmWhite) },
                    onClick = { sessionToRename.value = menuSession; targetSessionForMenu.value = null },
                )
                DropdownMenuItem(
                    text = { Text("حذف", color = IosCoralRed) },
                    onClick = { sessionToDelete.value = menuSession; targetSessionForMenu.value = null },
                )
            }
        }
    }

    sessionToRename.value?.let { session ->
        var newTitle by remember(session.id) { mutableStateOf(session.title) }
        AlertDialog(
            onDismissRequest = { sessionToRename.value = null },
            title = DrawerLambdas.renameDialogTitle,
            text = {
                OutlinedTextField(value = newTitle, onValueChange = { newTitle = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { renameSession(chatDao, session, newTitle.trim(), sessionToRename) } },
                    enabled = newTitle.isNotBlank(),
                    content = DrawerLambdas.renameSaveLabel,
                )
            },
            dismissButton = { TextButton(onClick = { sessionToRename.value = null }, content = DrawerLambdas.renameCancelLabel) },
        )
    }

    sessionToDelete.value?.let { session ->
        AlertDialog(
            onDismissRequest = { sessionToDelete.value = null },
            title = DrawerLambdas.deleteDialogTitle,
            text = DrawerLambdas.deleteDialogMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            deleteChatSession(chatDao, session, context, sessionToDelete)
                            if (session.id == currentSessionId) onNewChat()
                        }
                    },
                    content = DrawerLambdas.deleteConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { sessionToDelete.value = null }, content = DrawerLambdas.deleteCancelLabel) },
        )
    }
}

/** One drawer row: title, pin mark, and a menu button (or long press) that reports where its menu should open. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SessionListItem(
    session: ChatSession,
    isActive: Boolean,
    isPinned: Boolean,
    onClick: () -> Unit,
    onMenuPositionUpdate: (Float) -> Unit,
) {
    var bottomY by remember { mutableFloatStateOf(0f) }
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isActive) GoldPrimary.copy(alpha = 0.14f) else Color.Transparent)
            .onGloballyPositioned { bottomY = it.positionInRoot().y + it.size.height }
            .combinedClickable(onClick = onClick, onLongClick = { onMenuPositionUpdate(bottomY) })
            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (isPinned) Icon(Icons.Filled.PushPin, contentDescription = "سنجاق‌شده", tint = GoldPrimary, modifier = Modifier.size(14.dp))
        Text(
            session.title,
            Modifier.weight(1f),
            color = if (isActive) GoldPrimary else TextWarmWhite,
            fontSize = 13.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = { onMenuPositionUpdate(bottomY) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.MoreVert, contentDescription = "گزینه‌های گفتگو", tint = TextSecondaryGrey, modifier = Modifier.size(18.dp))
        }
    }
}
