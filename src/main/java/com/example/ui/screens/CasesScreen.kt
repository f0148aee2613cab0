/*
 * Drives the cases tab. CasesScreen switches among a case list, one case's detail and the create
 * form by a saveable mode. CaseDetailContent shows one case's fields, its events and its
 * attachments, with viewers, audio playback and a voice-note recorder. Usage limits apply in two
 * steps: attachmentsAllowed checks CASE_ATTACHMENTS when a dialog, picker or recorder is opened,
 * and consumeAttachmentUse spends a use only when something is saved. Database writes run through
 * helper suspend functions launched on main-dispatcher scopes, and the detail screen owns the
 * dialog, preview and voice states it hands to VoiceRecorderPanel and those helpers.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.data.AppDatabase
import com.example.data.CaseAttachment
import com.example.data.CaseDao
import com.example.data.CaseEvent
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.ui.components.AttachmentRenameDialog
import com.example.ui.components.CaseImageViewer
import com.example.ui.components.CasePdfViewer
import com.example.ui.components.CaseVideoViewer
import com.example.ui.components.CaseWordViewer
import com.example.ui.components.JalaliDatePickerDialog
import com.example.util.AudioHelper
import com.example.util.DateFnsJalali
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are the three views of the tab. Being an enum, a mode value can be kept by
 * rememberSaveable.
 */
enum class CasesScreenMode { LIST, DETAIL, CREATE }

/** The CASES tab: the case list, one case's detail, or the new-case form. */
@Composable
fun CasesScreen() {
    val context = LocalContext.current
    val caseDao = remember { AppDatabase.getDatabase(context).caseDao() }
    val limitManager = remember { SubscriptionLimitManager.getInstance(context) }
    // The helpers toast after their Room calls, so their coroutines resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Mode and selected case id are saveable, so the tab reopens on the same view and case after
    // the activity is recreated.
    val screenMode = rememberSaveable { mutableStateOf(CasesScreenMode.LIST) }
    // This is 0 until a list item sets it. The id state and the mode state are both handed to
    // CaseListItemContent.
    val selectedCaseId = rememberSaveable { mutableStateOf(0L) }
    // Remembering the Flow per caseDao keeps collectAsState on one subscription instead of
    // starting a new query on each recomposition.
    val cases = remember(caseDao) { caseDao.getAllCases() }.collectAsState(initial = emptyList())

    // Back returns to the list from detail or create. On the list the handler is disabled, so the
    // press goes on to outer handlers.
    BackHandler(enabled = screenMode.value != CasesScreenMode.LIST) { screenMode.value = CasesScreenMode.LIST }

    when (screenMode.value) {
        CasesScreenMode.LIST -> Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                Text(
                    "پرونده‌ها",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = CaseChampagneGold,
                    modifier = Modifier.padding(vertical = 16.dp)
                )
                val items = cases.value
                if (items.isEmpty()) {
                    Text("هنوز پرونده‌ای ثبت نشده است", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                } else {
                    val itemContent = CaseListItemContent(items, limitManager, selectedCaseId, screenMode, scope, caseDao, context)
                    val keyOf = CaseItemKey({ (it as LegalCase).id }, items)
                    // The bottom content padding lets the last cards scroll clear of the floating
                    // button placed 100dp from the bottom.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().testTag("cases_list"),
                        contentPadding = PaddingValues(bottom = 120.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(
                            count = items.size,
                            key = { index -> keyOf(index) ?: index },
                            contentType = CaseItemContentType(CaseItemsDefaultKey, items)
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
            FloatingActionButton(
                onClick = { screenMode.value = CasesScreenMode.CREATE },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 100.dp),
                containerColor = MaterialTheme.colorScheme.primary,
                content = ComposableSingletons.newCaseIcon
            )
        }
        // The detail content is built for whatever id selectedCaseId holds. Its back callback only
        // switches the mode and leaves the id as it was.
        CasesScreenMode.DETAIL -> CaseDetailContent(selectedCaseId.value, caseDao, limitManager) {
            screenMode.value = CasesScreenMode.LIST
        }
        // The create form gets the collected cases State itself rather than its current list, and
        // both of its callbacks return to the list.
        CasesScreenMode.CREATE -> CreateCase3DScreen(
            caseDao = caseDao,
            existingCases = cases,
            onBack = { screenMode.value = CasesScreenMode.LIST },
            onCaseSaved = { screenMode.value = CasesScreenMode.LIST }
        )
    }
}

/** Events, attachments and voice notes are all counted against CASE_ATTACHMENTS. */
private fun attachmentsAllowed(limitManager: SubscriptionLimitManager): Boolean {
    // Only checks and, when denied, raises the upgrade prompt. Nothing is consumed, so opening a
    // flow and then cancelling it costs no use.
    val allowed = limitManager.canAccessFeature(RestrictedFeature.CASE_ATTACHMENTS)
    if (!allowed) limitManager.requestUpgradePrompt(RestrictedFeature.CASE_ATTACHMENTS)
    return allowed
}

/**
 * Spends one CASE_ATTACHMENTS use at the moment something is saved. showDialogOnBlock asks the
 * manager to show its dialog when the use is refused, and false is then returned.
 */
private fun consumeAttachmentUse(limitManager: SubscriptionLimitManager): Boolean =
    limitManager.tryConsumeFeature(RestrictedFeature.CASE_ATTACHMENTS, showDialogOnBlock = true)

private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * Shows one case by id. A spinner appears until the case row arrives. After that, a single
 * LazyColumn holds the header, info card, events, attachment buttons, the recorder panel when
 * open, and the attachment rows. The dialogs and viewers that the state flags switch on come after
 * it.
 */
@Composable
private fun CaseDetailContent(
    caseId: Long,
    caseDao: CaseDao,
    limitManager: SubscriptionLimitManager,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // All three Flows are re-created when caseId changes. The case starts as null, which is what
    // shows the spinner below.
    val legalCaseState = remember(caseId) { caseDao.getCaseById(caseId) }.collectAsState(initial = null)
    val events by remember(caseId) { caseDao.getEventsForCase(caseId) }.collectAsState(initial = emptyList())
    val attachments by remember(caseId) { caseDao.getAttachmentsForCase(caseId) }.collectAsState(initial = emptyList())

    // Event dialog
    val showAddEventDialog = remember { mutableStateOf(false) }
    // The event inputs live at this level, outside the dialog, and are passed to insertCaseEvent
    // together with the dialog flag.
    val eventDateInput = remember { mutableStateOf("") }
    val eventDescriptionInput = remember { mutableStateOf("") }
    var showEventDatePicker by remember { mutableStateOf(false) }

    // Attachment previews and rename
    val previewImageAttachment = remember { mutableStateOf<CaseAttachment?>(null) }
    val previewVideoAttachment = remember { mutableStateOf<CaseAttachment?>(null) }
    val previewPdfAttachment = remember { mutableStateOf<CaseAttachment?>(null) }
    val previewWordAttachment = remember { mutableStateOf<CaseAttachment?>(null) }
    // At most one viewer of each kind and one rename target can be shown: a non-null value opens
    // it and null closes it.
    val attachmentToRename = remember { mutableStateOf<CaseAttachment?>(null) }

    // Voice notes
    val showVoiceRecorderPanel = remember { mutableStateOf(false) }
    val showVoiceNameDialog = remember { mutableStateOf(false) }
    // audioFileRecorded holds a finished but unsaved recording. It, the name input and the
    // duration are shared by VoiceRecorderPanel, the name dialog and the save helpers.
    val audioFileRecorded = remember { mutableStateOf<File?>(null) }
    val recordedVoiceNameInput = remember { mutableStateOf("") }
    val recordingDurationSec = remember { mutableStateOf(0) }
    // A single player serves the whole list. playingAttachmentId names the attachment it plays and
    // decides which audio row shows the stop icon.
    val activePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    var playingAttachmentId by remember { mutableStateOf<Long?>(null) }

    // Keyed on Unit, so it is set up once. When the detail leaves composition,
    // ActivePlayerDisposer is given the player state.
    DisposableEffect(Unit) { ActivePlayerDisposer(activePlayer) }

    val legalCase = legalCaseState.value
    // This return happens before the picker launcher is registered, so the launcher exists only
    // once the case has loaded and its callback can use legalCase.
    if (legalCase == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = CaseChampagneGold)
        }
        return
    }

    // A null uri means the picker was cancelled, and then no use is consumed. Saving runs on IO,
    // and a failure is reported by a toast switched back to Main.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && consumeAttachmentUse(limitManager)) {
            scope.launch(Dispatchers.IO) {
                try {
                    saveCaseAttachment(context, uri, legalCase, caseDao)
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { toast(context, "خطا در ذخیره پیوست") }
                }
            }
        }
    }

    // Routes a tap by fileType first and by extension second. Image and video open their viewers
    // and audio toggles playback. A path ending in .pdf in any letter case, thanks to the ROOT
    // lowercase, opens the PDF viewer, and anything else goes to the Word viewer.
    fun openAttachment(attachment: CaseAttachment) {
        val path = attachment.filePath.lowercase(Locale.ROOT)
        when {
            attachment.fileType == "image" -> previewImageAttachment.value = attachment
            attachment.fileType == "video" -> previewVideoAttachment.value = attachment
            attachment.fileType == "audio" -> {
                // Any current playback stops first, so only one clip plays at a time, and tapping
                // the playing row again just stops it. For example, with row A playing, a tap on B
                // stops A, starts B, and sets playingAttachmentId to B's id.
                AudioHelper.stopPlayback(activePlayer.value)
                activePlayer.value = null
                if (playingAttachmentId == attachment.id) {
                    playingAttachmentId = null
                } else {
                    val player = AudioHelper.playAudio(File(attachment.filePath)) {
                        // The completion callback clears both states, so the icon goes back to
                        // play when the clip ends.
                        activePlayer.value = null
                        playingAttachmentId = null
                    }
                    // When playAudio returns null, the toast is shown and the id stays null, so
                    // the row keeps its play icon.
                    if (player == null) toast(context, "فایل صوتی قابل پخش نیست")
                    activePlayer.value = player
                    playingAttachmentId = player?.let { attachment.id }
                }
            }
            path.endsWith(".pdf") -> previewPdfAttachment.value = attachment
            else -> previewWordAttachment.value = attachment
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("case_detail"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = CaseChampagneGold)
                }
                Text(
                    legalCase.title,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = CaseChampagneGold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        item { CaseInfoCard(legalCase) }

        // Events
        item {
            // The add-event button only opens the dialog, and the use is spent on save.
            SectionHeader("اقدامات و جلسات") {
                IconButton(
                    onClick = { if (attachmentsAllowed(limitManager)) showAddEventDialog.value = true },
                    colors = IconButtonDefaults.iconButtonColors(contentColor = CaseChampagneGold),
                    content = ComposableSingletons.addEventIcon
                )
            }
        }
        if (events.isEmpty()) item { EmptyHint("اقدامی ثبت نشده است") }
        // Keys carry an event_ or attachment_ prefix because both lists sit in the same
        // LazyColumn, where an event and an attachment could share an id.
        items(events.size, key = { "event_${events[it].id}" }) { index ->
            val event = events[index]
            DetailRowCard {
                Column(Modifier.weight(1f)) {
                    Text(event.date, color = CaseChampagneGold, fontSize = 12.sp)
                    Text(event.description, color = MaterialTheme.colorScheme.onSurface)
                }
                // Deleting runs in the detail scope. The row leaves the screen only through the
                // events Flow, not through local state.
                IconButton(
                    onClick = { scope.launch { deleteCaseEvent(caseDao, event) } },
                    content = ComposableSingletons.deleteEventIcon
                )
            }
        }

        // Attachments and voice notes
        item {
            SectionHeader("پیوست‌ها و صداها") {}
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { if (attachmentsAllowed(limitManager)) pickLauncher.launch("*/*") },
                    colors = ButtonDefaults.buttonColors(containerColor = CaseChampagneGold, contentColor = Color.Black)
                ) {
                    Icon(Icons.Filled.AttachFile, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("افزودن پیوست", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = { if (attachmentsAllowed(limitManager)) showVoiceRecorderPanel.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = CaseChampagneGold, contentColor = Color.Black),
                    content = ComposableSingletons.recordVoiceButtonContent
                )
            }
        }
        // The panel is a list item, so scrolling it out of view removes it from composition. Its
        // dispose handler then stops any active recording.
        if (showVoiceRecorderPanel.value) {
            item {
                VoiceRecorderPanel(
                    legalCase, caseDao, limitManager, showVoiceRecorderPanel, showVoiceNameDialog,
                    audioFileRecorded, recordedVoiceNameInput, recordingDurationSec
                )
            }
        }
        if (attachments.isEmpty()) item { EmptyHint("پیوستی ثبت نشده است") }
        items(attachments.size, key = { "attachment_${attachments[it].id}" }) { index ->
            val attachment = attachments[index]
            DetailRowCard {
                Icon(
                    imageVector = when (attachment.fileType) {
                        "image" -> Icons.Filled.Image
                        "video" -> Icons.Filled.Movie
                        "audio" -> if (playingAttachmentId == attachment.id) Icons.Filled.Stop else Icons.Filled.PlayArrow
                        else -> if (attachment.filePath.lowercase(Locale.ROOT).endsWith(".pdf")) Icons.Filled.PictureAsPdf else Icons.Filled.Description
                    },
                    contentDescription = null,
                    tint = CaseChampagneGold
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    attachment.fileName.ifBlank { "بدون نام" },
                    modifier = Modifier.weight(1f).clickable { openAttachment(attachment) },
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                IconButton(onClick = { attachmentToRename.value = attachment }) {
                    Icon(Icons.Filled.Edit, contentDescription = "تغییر نام", tint = CaseChampagneGold, modifier = Modifier.size(20.dp))
                }
                IconButton(
                    onClick = {
                        if (playingAttachmentId == attachment.id) {
                            AudioHelper.stopPlayback(activePlayer.value)
                            activePlayer.value = null
                            playingAttachmentId = null
                        }
                        scope.launch { deleteCaseAttachment(caseDao, attachment) }
                    },
                    content = ComposableSingletons.deleteAttachmentIcon
                )
            }
        }
    }

    // The save button needs a non-blank description, while the date may stay empty. One use is
    // consumed before the event is built from the trimmed inputs.
    if (showAddEventDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddEventDialog.value = false },
            title = ComposableSingletons.addEventDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(
                        value = eventDescriptionInput.value,
                        onValueChange = { eventDescriptionInput.value = it },
                        label = ComposableSingletons.eventDescriptionLabel,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth().testTag("event_description_field")
                    )
                    OutlinedTextField(
                        value = eventDateInput.value,
                        onValueChange = { eventDateInput.value = it },
                        label = ComposableSingletons.eventDateLabel,
                        trailingIcon = {
                            IconButton(onClick = { showEventDatePicker = true }, content = ComposableSingletons.pickDateIcon)
                        },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("event_date_field")
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (consumeAttachmentUse(limitManager)) {
                            val newEvent = CaseEvent(
                                caseId = legalCase.id,
                                date = eventDateInput.value.trim(),
                                description = eventDescriptionInput.value.trim()
                            )
                            scope.launch {
                                insertCaseEvent(caseDao, newEvent, showAddEventDialog, eventDateInput, eventDescriptionInput)
                            }
                        }
                    },
                    enabled = eventDescriptionInput.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = CaseChampagneGold),
                    content = ComposableSingletons.saveEventButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showAddEventDialog.value = false }, content = ComposableSingletons.cancelButtonLabel)
            }
        )
    }
    // The picked date is written into the date field as the toString of DateFnsJalali.JalaliDate,
    // and the user can still edit it by hand.
    if (showEventDatePicker) {
        JalaliDatePickerDialog(
            onDismiss = { showEventDatePicker = false },
            onDateSelected = { y, m, d ->
                eventDateInput.value = DateFnsJalali.JalaliDate(y, m, d).toString()
                showEventDatePicker = false
            }
        )
    }

    // This dialog is opened by the recorder panel when save is pressed with no name.
    if (showVoiceNameDialog.value) {
        // The file is read when the dialog composes. Saving is enabled only when both a file and a
        // non-blank name exist.
        val file = audioFileRecorded.value
        // finalName is remembered inside this if-block, so it is dropped when the dialog closes
        // and starts empty the next time it opens.
        var finalName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showVoiceNameDialog.value = false },
            title = ComposableSingletons.voiceNameDialogTitle,
            text = {
                OutlinedTextField(
                    value = finalName,
                    onValueChange = { finalName = it },
                    label = ComposableSingletons.voiceNameLabel,
                    placeholder = ComposableSingletons.voiceNamePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("voice_name_dialog_field")
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (file != null && consumeAttachmentUse(limitManager)) {
                            scope.launch {
                                saveNamedVoice(
                                    legalCase, finalName.trim(), file, caseDao, context, showVoiceNameDialog,
                                    showVoiceRecorderPanel, audioFileRecorded, recordedVoiceNameInput, recordingDurationSec
                                )
                            }
                        }
                    },
                    enabled = finalName.isNotBlank() && file != null,
                    colors = ButtonDefaults.buttonColors(containerColor = CaseChampagneGold),
                    content = ComposableSingletons.saveVoiceNameButtonLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showVoiceNameDialog.value = false }, content = ComposableSingletons.cancelButtonLabel)
            }
        )
    }

    // Each viewer gets a callback that sets attachmentToRename, so the rename dialog below can
    // open while that viewer is still shown.
    val onRename: (CaseAttachment) -> () -> Unit = { a -> { attachmentToRename.value = a } }
    previewImageAttachment.value?.let { CaseImageViewer(it, { previewImageAttachment.value = null }, onRename(it)) }
    previewVideoAttachment.value?.let { CaseVideoViewer(it, { previewVideoAttachment.value = null }, onRename(it)) }
    previewPdfAttachment.value?.let { CasePdfViewer(it, { previewPdfAttachment.value = null }, onRename(it)) }
    previewWordAttachment.value?.let { CaseWordViewer(it, { previewWordAttachment.value = null }, onRename(it)) }
    attachmentToRename.value?.let { target ->
        AttachmentRenameDialog(
            currentName = target.fileName,
            onDismiss = { attachmentToRename.value = null },
            onConfirm = { newName ->
                scope.launch {
                    // renameAttachment receives all four preview states and the rename state,
                    // along with the target and the new name.
                    renameAttachment(
                        caseDao, target, newName, context, previewImageAttachment, previewVideoAttachment,
                        previewPdfAttachment, previewWordAttachment, attachmentToRename
                    )
                }
            }
        )
    }
}

/**
 * Records a voice note: start and stop, listen back, then save it under the typed name, or ask
 * for a name first when none was typed.
 */
@Composable
private fun VoiceRecorderPanel(
    legalCase: LegalCase,
    caseDao: CaseDao,
    limitManager: SubscriptionLimitManager,
    showVoiceRecorderPanel: MutableState<Boolean>,
    showVoiceNameDialog: MutableState<Boolean>,
    audioFileRecorded: MutableState<File?>,
    recordedVoiceNameInput: MutableState<String>,
    recordingDurationSec: MutableState<Int>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Recording state is derived from the recorder rather than stored separately: a non-null
    // recorder means recording.
    val isRecording = recorder.value != null

    fun startRecording() {
        // Files go into the app's filesDir, named with the case id and the current millis, so each
        // take gets its own file.
        val file = File(context.filesDir, "case_${legalCase.id}_voice_${System.currentTimeMillis()}.3gp")
        val started = AudioHelper.startRecording(context, file)
        // On failure only the toast happens. On success the duration is reset before recorder is
        // set, because setting recorder flips isRecording and starts the timer.
        if (started == null) {
            toast(context, "شروع ضبط ممکن نشد")
        } else {
            pendingFile.value = file
            recordingDurationSec.value = 0
            recorder.value = started
        }
    }

    // Stopping publishes the pending file as the recorded one, which switches the panel to its
    // preview-and-save state.
    fun stopRecording() {
        AudioHelper.stopRecording(recorder.value)
        recorder.value = null
        audioFileRecorded.value = pendingFile.value
    }

    // Discarding stops the preview, deletes the published file and resets the timer. pendingFile
    // keeps its old value until the next start.
    fun discardRecording() {
        AudioHelper.stopPlayback(previewPlayer.value)
        previewPlayer.value = null
        audioFileRecorded.value?.delete()
        audioFileRecorded.value = null
        recordingDurationSec.value = 0
    }

    // This launcher is used when the microphone permission is not yet held, and recording starts
    // only if the user grants it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast(context, "برای ضبط صدا دسترسی میکروفون لازم است")
    }

    // isRecording is a captured val, so the loop never sees it change. When recording stops, the
    // key changes and this effect is cancelled, and the new effect, keyed on false, exits at once.
    // Each pass adds one second after a one-second delay.
    LaunchedEffect(isRecording) {
        while (isRecording) {
            delay(1000)
            recordingDurationSec.value += 1
        }
    }
    // Keyed on the recorded file, so with the preview player state it is disposed and set up again
    // each time a take is published or discarded.
    DisposableEffect(audioFileRecorded.value) { PlayerDisposableEffect(previewPlayer) }
    // If the panel leaves composition while still recording, for example when scrolled out of the
    // list or when the screen is left, the recorder is stopped and its file published, so the take
    // is kept.
    DisposableEffect(Unit) {
        onDispose {
            recorder.value?.let {
                AudioHelper.stopRecording(it)
                audioFileRecorded.value = pendingFile.value
            }
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth().testTag("voice_recorder_panel"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF17171C)),
        border = BorderStroke(1.dp, CaseChampagneGold.copy(alpha = 0.3f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val seconds = recordingDurationSec.value
                // Shows minutes and seconds as two digits each with Locale.US digits, so 125
                // seconds reads 02:05. The text turns red while recording.
                Text(
                    String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60),
                    color = if (isRecording) Color(0xFFFF5A5A) else CaseChampagneGold,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Closing during a take stops it. The pending file is deleted here only if it was
                // never published, because a published file is deleted by discardRecording
                // instead, so either way the file is deleted once. The name is then cleared and
                // the panel hidden.
                IconButton(
                    onClick = {
                        if (isRecording) AudioHelper.stopRecording(recorder.value)
                        recorder.value = null
                        pendingFile.value?.takeIf { audioFileRecorded.value == null }?.delete()
                        discardRecording()
                        recordedVoiceNameInput.value = ""
                        showVoiceRecorderPanel.value = false
                    },
                    content = ComposableSingletons.closeRecorderIcon
                )
            }
            val recorded = audioFileRecorded.value
            // The panel has three states. Idle shows the large record button, recording shows the
            // stop button, and a finished take shows playback, the name field, and save or
            // discard.
            when {
                recorded == null && !isRecording -> Box(
                    modifier = Modifier.size(72.dp).background(Color(0xFFB3261E), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The permission is checked on each tap, and when it is already granted
                    // recording starts without a request.
                    IconButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            ) startRecording() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        },
                        content = ComposableSingletons.startRecordingIcon
                    )
                }
                recorded == null -> Box(
                    modifier = Modifier.size(56.dp).background(Color(0xFFB3261E), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    IconButton(onClick = { stopRecording() }, content = ComposableSingletons.stopRecordingIcon)
                }
                else -> {
                    // Toggles preview playback. The completion callback clears the player so the
                    // icon goes back to play.
                    IconButton(onClick = {
                        val player = previewPlayer.value
                        if (player != null) {
                            AudioHelper.stopPlayback(player)
                            previewPlayer.value = null
                        } else {
                            previewPlayer.value = AudioHelper.playAudio(recorded) { previewPlayer.value = null }
                        }
                    }) {
                        Icon(
                            imageVector = if (previewPlayer.value != null) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                            contentDescription = "پخش صدای ضبط‌شده",
                            tint = CaseChampagneGold
                        )
                    }
                    OutlinedTextField(
                        value = recordedVoiceNameInput.value,
                        onValueChange = { recordedVoiceNameInput.value = it },
                        label = ComposableSingletons.voiceNoteNameLabel,
                        placeholder = ComposableSingletons.voiceNoteNamePlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("voice_name_field")
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                if (recordedVoiceNameInput.value.isBlank()) {
                                    showVoiceNameDialog.value = true
                                } else if (consumeAttachmentUse(limitManager)) {
                                    AudioHelper.stopPlayback(previewPlayer.value)
                                    previewPlayer.value = null
                                    scope.launch {
                                        saveRecordedVoice(
                                            legalCase, recorded, caseDao, context, recordedVoiceNameInput,
                                            showVoiceRecorderPanel, audioFileRecorded, recordingDurationSec
                                        )
                                    }
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = CaseChampagneGold),
                            content = ComposableSingletons.saveAndAttachButtonLabel
                        )
                        // Discarding clears the recorded file, which returns the panel to its idle
                        // record button.
                        TextButton(onClick = { discardRecording() }, content = ComposableSingletons.deleteAndRerecordButtonLabel)
                    }
                }
            }
        }
    }
}

@Composable
private fun CaseInfoCard(legalCase: LegalCase) {
    // Rows with blank values are dropped. Hearing date and time are joined with " - " after blanks
    // are removed, so a case with only a date shows just the date, and one with neither has no
    // hearing row.
    val rows = listOf(
        "موکل" to legalCase.clientName,
        "طرف مقابل" to legalCase.opposingParty,
        "شماره پرونده" to legalCase.caseNumber,
        "شعبه رسیدگی" to legalCase.courtBranch,
        "مرجع قضایی" to legalCase.courtAuthority,
        "وضعیت" to legalCase.currentStatus,
        "تاریخ تشکیل" to legalCase.filingDate,
        "جلسه رسیدگی" to listOf(legalCase.hearingDate, legalCase.hearingTime).filter { it.isNotBlank() }.joinToString(" - "),
        "شرح" to legalCase.description
    ).filter { it.second.isNotBlank() }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)),
        border = BorderStroke(1.dp, CaseChampagneGold.copy(alpha = 0.25f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            rows.forEach { (label, value) ->
                Row {
                    Text("$label: ", color = CaseChampagneGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun SectionHeader(title: String, action: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes the spare width, pushing the action to the end of the row.
        Text(title, color = CaseChampagneGold, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        action()
    }
}

@Composable
private fun EmptyHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), fontSize = 13.sp)
}

/**
 * Content runs in RowScope, so callers can give children weights, as the event and attachment rows
 * do.
 */
@Composable
private fun DetailRowCard(content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
