/*
 * Renders the legal-assistant chat screen, which keeps all of its state in remembered Compose
 * state inside ChatbotScreen. Messages come from the chat DAO's flow for the current session id
 * and are mapped to GroqClient.ChatMessage on each recomposition. A tile tap or the input bar
 * calls the local send, which checks input and subscription quota, clears the input, raises the
 * loading flag and hands the shared states to sendChatbotMessage. The streaming text and loading
 * flag decide which extra item follows the stored messages. The drawer and header buttons switch
 * or reset the session id, and everything below it follows from that change.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.data.AppDatabase
import com.example.data.ChatMessageEntity
import com.example.data.GroqClient
import com.example.data.GroqConfig
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.data.User
import com.example.ui.components.ChatbotLuxuryDrawer
import com.example.ui.theme.CardBgLight
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateDark
import com.example.ui.theme.SlateMedium
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown as tappable intro tiles; tapping one sends its text at once, without going through the
 * input field.
 */
private val introPrompts = listOf(
    "شرایط فسخ قرارداد اجاره توسط موجر چیست؟",
    "مراحل طرح شکواییه کیفری را توضیح دهید.",
    "یک دادخواست مطالبه وجه چک تنظیم کنید.",
)

/** The CHATBOT tab: the legal assistant's chat, its session drawer, image attach and preview. */
@Composable
fun ChatbotScreen(
    currentUser: User? = null,
    modifier: Modifier = Modifier,
    isPreview: Boolean = false,
) {
    // In preview mode chatDao stays null, so nothing touches the database. Keying remember on
    // isPreview makes the DAO lookup run once rather than on every recomposition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val chatDao = remember(isPreview) { if (isPreview) null else AppDatabase.getDatabase(context).chatDao() }

    // A null session id means no conversation is selected yet; the message list then collects an
    // empty flow.
    val currentSessionId = remember { mutableStateOf<Long?>(null) }
    val userInput = remember { mutableStateOf("") }
    // isExiting fades the intro tiles out through AnimatedVisibility. isTilesDismissed removes
    // them outright. Changing resetAnimationKey rebuilds the tiles' animation subtree so it starts
    // fresh.
    val isExiting = remember { mutableStateOf(false) }
    val isTilesDismissed = remember { mutableStateOf(false) }
    val resetAnimationKey = remember { mutableIntStateOf(0) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Message ids mapped to a flag; sendChatbotMessage and the item renderer share this map.
    val cachedMessageIds = remember { mutableStateMapOf<Long, Boolean>() }
    val isLoading = remember { mutableStateOf(false) }
    // Non-null while a partial answer is being shown. typingMessageId marks the stored message
    // whose text is still being typed out.
    val streamingMessageText = remember { mutableStateOf<String?>(null) }
    val typingMessageId = remember { mutableStateOf<Long?>(null) }
    val previewChatImageUri = remember { mutableStateOf<String?>(null) }
    val profilePhotoUri = remember { mutableStateOf<String?>(null) }
    val currentImageUri = remember { mutableStateOf<Uri?>(null) }
    val listState = rememberLazyListState()

    val sessionId = currentSessionId.value
    // The flow is rebuilt only when the DAO or the session id changes, so recompositions in
    // between keep collecting the same flow.
    val databaseMessages: State<List<ChatMessageEntity>> = remember(chatDao, sessionId) {
        if (chatDao != null && sessionId != null) chatDao.getMessagesForSession(sessionId) else flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    val messages = databaseMessages.value.map { GroqClient.ChatMessage(it.role, it.text, it.imageUri, it.id) }
    // Takes the first character of the trimmed full name, e.g. "  Sara" gives "S". It falls back
    // to "ک" when there is no user, no name, or only whitespace.
    val userInitial = currentUser?.fullName?.trim()?.firstOrNull()?.toString() ?: "ک"

    LaunchedEffect(Unit) { warmUpFromDatabase(isPreview, chatDao, context) }
    LaunchedEffect(currentUser) {
        // The photo path is loaded on the IO dispatcher and is re-read whenever the user object
        // changes. A null user clears it.
        profilePhotoUri.value = currentUser?.let { user -> withContext(Dispatchers.IO) { loadProfilePhotoPath(context, user) } }
    }
    // Runs again on every session change, including the switch to null when a chat is reset.
    LaunchedEffect(sessionId) { syncTileStateWithSession(currentSessionId, isTilesDismissed, isExiting) }
    // Only whether streaming text exists is part of the key, not the text itself. The list
    // therefore scrolls when a message is added, when streaming starts or ends, and when loading
    // toggles, but not on every streamed chunk.
    LaunchedEffect(messages.size, streamingMessageText.value != null, isLoading.value) {
        scrollToLastMessage(messages, listState, streamingMessageText, isLoading)
    }

    // A cancelled picker yields null, which leaves any image already attached in place.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) currentImageUri.value = uri
    }

    // Sending needs the AI_ASSISTANT feature, which has no free uses: a free user gets the upgrade prompt instead.
    fun send(text: String, dismissTiles: suspend (androidx.compose.runtime.MutableState<Boolean>) -> Unit) {
        // Example: "   " with no image trims to "" and returns early. An image alone is enough to
        // send.
        val query = text.trim()
        val image = currentImageUri.value
        // Sending is blocked while a reply is loading, so repeated taps cannot start overlapping
        // requests.
        if ((query.isEmpty() && image == null) || isLoading.value) return
        // The quota check comes after the empty and busy checks, so a rejected tap never uses up a
        // feature use.
        if (!SubscriptionLimitManager.getInstance(context).tryConsumeFeature(RestrictedFeature.AI_ASSISTANT)) return
        // The input and the attachment are cleared before the request starts, so the field empties
        // immediately.
        userInput.value = ""
        currentImageUri.value = null
        isExiting.value = true
        isLoading.value = true
        // The tile dismissal runs in its own coroutine so that any delay inside it does not hold
        // back the request. An empty query is replaced by GroqConfig.DEFAULT_IMAGE_PROMPT, which
        // lets an image be sent on its own.
        scope.launch { dismissTiles(isTilesDismissed) }
        scope.launch {
            sendChatbotMessage(
                query.ifEmpty { GroqConfig.DEFAULT_IMAGE_PROMPT }, chatDao, image, context, cachedMessageIds,
                currentSessionId, databaseMessages, isLoading, streamingMessageText, typingMessageId,
            )
        }
    }

    // Rebuilt on each recomposition so the renderer always sees the current message list and
    // states.
    val itemRenderer = ChatMessageItem(
        messages, userInitial, clipboardManager, context, cachedMessageIds, profilePhotoUri, previewChatImageUri, typingMessageId,
    )

    // Gestures are enabled only while the drawer is open, so a swipe can close it but never open
    // it. Opening happens through the header button.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = SlateMedium) {
                ChatbotLuxuryDrawer(
                    chatDao = chatDao,
                    currentSessionId = sessionId,
                    onSelectSession = { session ->
                        currentSessionId.value = session.id
                        scope.launch { drawerState.close() }
                    },
                    onNewChat = {
                        scope.launch {
                            resetChatbotState(drawerState, currentSessionId, userInput, isExiting, isTilesDismissed, resetAnimationKey)
                        }
                    },
                    onClose = { scope.launch { drawerState.close() } },
                )
            }
        },
    ) {
        // The 100dp bottom padding keeps the input bar clear of whatever is drawn beneath this
        // screen.
        Column(modifier.fillMaxSize().background(SlateDark).padding(bottom = 100.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { scope.launch { openDrawerAction(drawerState) } }, content = ComposableSingletonsChatbotScreen.historyIcon)
                Text(
                    "دستیار هوشمند وکیلینو",
                    Modifier.weight(1f),
                    color = GoldAccent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(
                    onClick = {
                        scope.launch {
                            resetChatAction(context, currentSessionId, userInput, isExiting, isTilesDismissed, resetAnimationKey)
                        }
                    },
                    content = ComposableSingletonsChatbotScreen.newChatIcon,
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys come from message ids and content types from roles, so items keep their
                    // state when the list grows.
                    items(
                        count = messages.size,
                        key = ItemKeyAt({ it.id }, messages),
                        contentType = ItemContentTypeAt({ it.role }, messages),
                    ) { index -> with(itemRenderer) { invoke(index) } }
                    // The streaming answer is drawn after the stored messages under a fixed key.
                    // It is built with typing off, streaming on and cache off, so it shows the
                    // dots instead of copy and share, which is why its callbacks are empty.
                    val streaming = streamingMessageText.value
                    if (streaming != null) {
                        item(key = "streaming") {
                            AssistantMessageCard(GroqClient.ChatMessage("model", streaming), false, true, false, {}, {}, {})
                        }
                    } else if (isLoading.value) {
                        item(key = "loading", content = ComposableSingletonsChatbotScreen.assistantLoadingItem)
                    }
                }
                // The tiles show only for an empty conversation whose tiles have not been
                // dismissed.
                if (!isTilesDismissed.value && messages.isEmpty()) {
                    key(resetAnimationKey.intValue) {
                        androidx.compose.animation.AnimatedVisibility(visible = !isExiting.value, enter = fadeIn(), exit = fadeOut()) {
                            // Tile sends differ from input-bar sends only in the dismissal helper
                            // they pass: showTilesAfterLongDelay here, showTilesAfterDelay below.
                            IntroTiles { prompt ->
                                send(prompt) { showTilesAfterLongDelay(it) }
                            }
                        }
                    }
                }
            }
            // onSend reads userInput.value when it runs, so it always sends the text as typed at
            // that moment.
            ChatInputBar(
                text = userInput.value,
                onTextChange = { userInput.value = it },
                imageUri = currentImageUri.value,
                onClearImage = { currentImageUri.value = null },
                onAttach = { pickImage.launch("image/*") },
                isLoading = isLoading.value,
                onSend = { send(userInput.value) { showTilesAfterDelay(it) } },
            )
        }
    }

    // The preview dialog sits outside the drawer so it covers the whole screen. Closing it sets
    // the uri back to null, which removes the dialog.
    previewChatImageUri.value?.let { uri ->
        ChatImagePreview(uri) { previewChatImageUri.value = null }
    }
}

/**
 * A centered greeting column; each prompt is a bordered card that passes its own text to onPick.
 */
@Composable
private fun IntroTiles(onPick: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("سلام! من وکیلینو هستم", color = GoldAccent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("پرسش حقوقی خود را بنویسید یا تصویر سند را بفرستید.", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
        introPrompts.forEach { prompt ->
            Text(
                prompt,
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(CardBgLight)
                    .border(1.dp, GoldAccent.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                    .clickable { onPick(prompt) }
                    .padding(14.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Stateless input bar: the caller owns the text and the image. A 64dp thumbnail with a clear
 * button appears only while an image is attached.
 */
@Composable
private fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    imageUri: Uri?,
    onClearImage: () -> Unit,
    onAttach: () -> Unit,
    isLoading: Boolean,
    onSend: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(SlateMedium).padding(8.dp)) {
        if (imageUri != null) {
            Box(Modifier.padding(4.dp).size(64.dp)) {
                AsyncImage(
                    model = imageUri,
                    contentDescription = "عکس انتخاب‌شده",
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                IconButton(
                    onClick = onClearImage,
                    modifier = Modifier.align(Alignment.TopEnd).size(20.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)),
                    content = ComposableSingletonsChatbotScreen.clearIcon,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onAttach, content = ComposableSingletonsChatbotScreen.addAttachmentIcon)
            // The field grows up to five lines and then scrolls.
            TextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f).testTag("chat_input"),
                placeholder = { Text("پرسش حقوقی خود را بنویسید...") },
                maxLines = 5,
                shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = CardBgLight,
                    unfocusedContainerColor = CardBgLight,
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // Enabled under the same rule send applies: not loading, and either non-blank text or
            // an attached image.
            IconButton(onClick = onSend, enabled = !isLoading && (text.isNotBlank() || imageUri != null)) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "ارسال", tint = GoldAccent)
            }
        }
    }
}

/** The user's message: avatar, optional attached image (tap to preview), text; a long press copies it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun UserMessageBubble(
    msg: GroqClient.ChatMessage,
    profilePhotoUri: String?,
    userInitial: String,
    onCopy: () -> Unit,
    onImageClick: (String) -> Unit,
) {
    // The avatar shows the profile photo when a path exists, otherwise the user's initial.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(GoldAccent.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            if (profilePhotoUri != null) {
                AsyncImage(profilePhotoUri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(userInitial, color = GoldAccent, fontWeight = FontWeight.Bold)
            }
        }
        // combinedClickable requires an onClick, so a no-op is passed. Only a long press does
        // anything, and it copies the message.
        Column(
            Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(CardBgLight)
                .combinedClickable(onClick = {}, onLongClick = onCopy)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The attachment is drawn only when the message has an image uri. Tapping it hands the
            // uri to onImageClick to open the preview.
            msg.imageUri?.let { uri ->
                Box {
                    AsyncImage(
                        model = uri,
                        contentDescription = "تصویر پیوست",
                        modifier = Modifier.size(160.dp).clip(RoundedCornerShape(12.dp)).clickable { onImageClick(uri) },
                        contentScale = ContentScale.Crop,
                    )
                    Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(24.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f))) {
                        ComposableSingletonsChatbotScreen.zoomInBox()
                    }
                }
            }
            // Blank text is skipped, so an image-only message shows just the picture.
            if (msg.text.isNotBlank()) Text(msg.text, color = Color.White, fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * The assistant's answer. A new answer is typed out once (then onTypingDone); a streaming one shows the dots; an
 * answer taken from the smart cache carries a badge. Copy and share act on the whole text.
 */
@Composable
fun AssistantMessageCard(
    msg: GroqClient.ChatMessage,
    isTyping: Boolean,
    isStreaming: Boolean,
    fromCache: Boolean,
    onTypingDone: () -> Unit,
    onCopy: () -> Unit,
    onShare: () -> Unit,
) {
    // shown counts the visible characters. It restarts whenever the message id or isTyping
    // changes: at 0 when typing, at the full length otherwise.
    var shown by remember(msg.id, isTyping) { mutableIntStateOf(if (isTyping) 0 else msg.text.length) }
    LaunchedEffect(msg.id, isTyping) {
        if (isTyping) {
            // Example: a 600-character answer gives a step of 10, about 60 frames of 16ms. A
            // 50-character answer gives the minimum step of 2, so 25 frames. Longer answers
            // therefore take roughly the same time to appear.
            val step = (msg.text.length / 60).coerceAtLeast(2)
            while (shown < msg.text.length) {
                delay(16)
                shown = (shown + step).coerceAtMost(msg.text.length)
            }
            // Called only after the whole text is revealed, and immediately for empty text. If the
            // card leaves composition or its keys change first, the effect is cancelled and this
            // is never called.
            onTypingDone()
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(SlateMedium)
            .border(1.dp, GoldAccent.copy(alpha = 0.18f), RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (fromCache) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(Icons.Filled.Bolt, contentDescription = null, tint = GoldAccent, modifier = Modifier.size(14.dp))
                Text("پاسخ فوری از حافظه هوشمند", color = GoldAccent, fontSize = 11.sp)
            }
        }
        // Cuts the text to the revealed prefix only while typing; otherwise the full text is
        // shown.
        Text(msg.text.take(if (isTyping) shown else msg.text.length), color = Color.White, fontSize = 14.sp, lineHeight = 24.sp)
        // While streaming, the dots take the place of the copy and share buttons.
        if (isStreaming) {
            ComposableSingletonsChatbotScreen.typingIndicatorBox()
        } else {
            Row {
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onCopy, modifier = Modifier.size(32.dp), content = ComposableSingletonsChatbotScreen.copyIcon)
                IconButton(onClick = onShare, modifier = Modifier.size(32.dp), content = ComposableSingletonsChatbotScreen.shareIcon)
            }
        }
    }
}

/** The bubble shown while the first words of an answer are awaited. */
@Composable
fun AssistantLoadingIndicator() {
    // Reuses the same dots as the streaming card, inside a bubble shaped like the assistant's
    // card.
    Box(
        Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(16.dp)).background(SlateMedium),
        content = { ComposableSingletonsChatbotScreen.typingIndicatorBox() },
    )
}

/** Three dots that fade in turn. */
@Composable
fun ThreeDotsLoading(color: Color) {
    // One shared infinite transition drives all three dots. Each fades between 0.25 and 1 over
    // 450ms and back, starting 0, 150 and 300ms apart, which makes them pulse in sequence.
    val transition = rememberInfiniteTransition(label = "dots")
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), modifier = Modifier.padding(2.dp)) {
        repeat(3) { i ->
            val a by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(450, delayMillis = i * 150), RepeatMode.Reverse),
                label = "dot$i",
            )
            Box(Modifier.size(7.dp).alpha(a).clip(CircleShape).background(color))
        }
    }
}

/** Full-screen view of a chat image: pinch to zoom, drag to pan, reset and close. */
@Composable
private fun ChatImagePreview(uri: String, onClose: () -> Unit) {
    // Zoom and pan state lives in the dialog. Because the dialog is removed on close, each opening
    // starts at scale 1 with no offset.
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = uri,
                contentDescription = "پیش‌نمایش تصویر",
                modifier = Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // Each gesture multiplies the scale, clamped to 1..5; for example 4 × 1.5
                        // = 6 becomes 5. Pan adds to the offsets without any bound.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 5f)
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    }
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offsetX, translationY = offsetY),
                contentScale = ContentScale.Fit,
            )
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp), content = ComposableSingletonsChatbotScreen.closeIcon)
            // The reset control appears only while zoomed and restores the scale and both offsets
            // together.
            if (scale != 1f) {
                Box(
                    Modifier.align(Alignment.BottomCenter).padding(24.dp)
                        .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.6f))
                        .clickable { scale = 1f; offsetX = 0f; offsetY = 0f },
                ) { ComposableSingletonsChatbotScreen.brandNameText() }
            }
        }
    }
}
