/*
 * Builds the settings screen, where the user edits four personalisation fields, runs, restores and
 * exports full backups, opens the About card, and logs out or deletes the account. Each field has
 * two states: an editable value and a saved baseline. Comparing them decides whether Save is
 * enabled. A SharedPreferences listener bumps a version counter, which re-runs an effect that
 * reloads both copies from the profile manager. Backup actions share one busy flag, which disables
 * every backup button and shows a spinner. Logout and account deletion are passed to the caller's
 * callbacks, and deletion only happens after a confirmation dialog.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.User
import com.example.data.UserProfileManager
import com.example.ui.theme.ChampagneGold
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateDark
import com.example.ui.theme.SlateLight
import com.example.ui.theme.SlateMedium
import com.example.util.FullBackupHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Green used for the logged-in status pill and the feedback text under the fields.
 */
internal val EmeraldSuccess = Color(0xFF34D399)
/**
 * Holds the prebuilt composable lambdas used as the status pill content and the About card content
 * below.
 */
private val SettingsSingletons = `ComposableSingletons$SettingsScreenKt`
/**
 * Red used for the clear button text and for the delete-account actions.
 */
private val SettingsDangerRed = Color(0xFFEF5350)

/**
 * The "settings" route: AI personalisation, full backup (create, restore, export), the About row,
 * log out and delete account. Log out and delete go to the host through [onLogout] and
 * [onDeleteAccount].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(user: User, onNavigateBack: () -> Unit, onLogout: () -> Unit, onDeleteAccount: () -> Unit) {
    // All profile and prefs reads below go through this context, and it is passed to the backup
    // helpers.
    val context = LocalContext.current
    // True under the layout inspector or preview, where prefs reads, the listener's effects and
    // backup status loading are skipped.
    val isPreview = LocalInspectionMode.current
    val scope = rememberCoroutineScope()
    // Created once per composition and never re-created, even when user changes.
    val profileManager = remember { UserProfileManager(context) }
    // Keyed on the email, so a different user recomputes the login state while the same user keeps
    // the cached value.
    val isLoggedIn = remember(user.email) { !isPreview && profileManager.isUserLoggedIn() }

    // Read once, in the fixed order nickname, occupation, more-about-you, custom instructions.
    // Preview gets four empty strings so the index reads below stay in range.
    val stored = remember {
        if (isPreview) List(4) { "" }
        else listOf(profileManager.nickname, profileManager.occupation, profileManager.moreAboutYou, profileManager.customInstructions)
    }
    // Editable copies start from the stored values and are changed by the text fields.
    val nickname = remember { mutableStateOf(stored[0]) }
    val occupation = remember { mutableStateOf(stored[1]) }
    val moreAboutYou = remember { mutableStateOf(stored[2]) }
    val customInstructions = remember { mutableStateOf(stored[3]) }
    // Saved baselines are compared against the trimmed editable values to decide whether Save is
    // enabled.
    val savedNickname = remember { mutableStateOf(stored[0]) }
    val savedOccupation = remember { mutableStateOf(stored[1]) }
    val savedMoreAboutYou = remember { mutableStateOf(stored[2]) }
    val savedCustomInstructions = remember { mutableStateOf(stored[3]) }
    // Set to true before a save or clear coroutine starts, and passed into it. It disables both
    // the Save and Clear buttons.
    val isSaving = remember { mutableStateOf(false) }
    val lastActionFeedback = remember { mutableStateOf("") }
    // Starts false, so Clear stays disabled until the first effect run checks the prefs on the IO
    // dispatcher.
    var hasDetails by remember { mutableStateOf(false) }
    // Incremented by the prefs listener. Each change restarts the LaunchedEffect keyed on it and
    // cancels any run still in progress.
    var prefsVersion by remember { mutableStateOf(0) }

    // Empty means no backup was found, and the card shows its fallback text.
    val backupDetails = remember { mutableStateOf("") }
    val hasBackup = remember { mutableStateOf(false) }
    val isBackupBusy = remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }

    // Reloads the four fields whenever the personalisation prefs change (a save, a clear, a sync
    // from the account or a restore).
    LaunchedEffect(prefsVersion) {
        // Preview has no prefs to read, so the effect stops before touching the profile manager.
        if (isPreview) return@LaunchedEffect
        // At version 0 the fields already hold the initial stored values, so only the later
        // changes reload them. A reload overwrites unsaved edits in all four fields.
        if (prefsVersion > 0) {
            // The four prefs reads run off the main thread. The list order must match the pairs
            // below.
            val values = withContext(Dispatchers.IO) {
                listOf(profileManager.nickname, profileManager.occupation, profileManager.moreAboutYou, profileManager.customInstructions)
            }
            // Each editable state and its baseline get the same value, so after a reload changed
            // is false until the user edits again.
            listOf(nickname to savedNickname, occupation to savedOccupation, moreAboutYou to savedMoreAboutYou, customInstructions to savedCustomInstructions)
                .forEachIndexed { i, (field, saved) ->
                    field.value = values[i]
                    // Keeping the baseline equal to the field is what disables Save after an
                    // external change.
                    saved.value = values[i]
                }
        }
        // Runs on every effect run, including version 0, so the Clear button reflects the current
        // prefs.
        hasDetails = withContext(Dispatchers.IO) { hasProfileDetails(context) }
    }
    // Keyed on Unit, so the listener is registered once for as long as the screen stays in
    // composition.
    DisposableEffect(Unit) {
        // Only writes to this prefs file trigger the reload. Profile data kept elsewhere does not
        // bump the version.
        val prefs = context.getSharedPreferences("user_personalization_prefs", Context.MODE_PRIVATE)
        // Every key change, including one the screen's own save makes, increments the version by
        // one.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> prefsVersion++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // The returned object is the effect's disposal result and holds both the prefs and the
        // listener.
        UserProfilePrefsDisposable(prefs, listener)
    }
    // Backup status is loaded once when the screen first appears. Later refreshes come from the
    // backup actions themselves.
    LaunchedEffect(Unit) { loadBackupStatus(isPreview, context, backupDetails, hasBackup) }

    // Shared by the restore-from-file button and by restoreBackupFlow. A null uri means the picker
    // was cancelled, and nothing happens.
    val restoreFilePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreBackup(context, uri, isBackupBusy, backupDetails, hasBackup) }
    }
    // Creates a new zip document chosen by the user. The name passed to launch is only the
    // suggested file name.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch {
            // The busy flag disables all four backup buttons and shows the spinner during the
            // export.
            isBackupBusy.value = true
            val ok = FullBackupHelper.exportBackupToUri(context, uri)
            isBackupBusy.value = false
            // The backup status is re-read on the IO dispatcher only after a successful export. A
            // failure leaves the shown details unchanged.
            if (ok) {
                val (details, exists) = withContext(Dispatchers.IO) { readBackupStatus(context) }
                backupDetails.value = details
                hasBackup.value = exists
            }
            // The toast text switches between the success and failure messages based on ok.
            Toast.makeText(
                context,
                if (ok) "فایل پشتیبان در مسیر انتخاب‌شده ذخیره شد" else "خطا در ذخیره فایل پشتیبان",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // The tag lets UI tests find the whole screen.
    Column(modifier = Modifier.fillMaxSize().background(SlateDark).testTag("settings_screen")) {
        TopAppBar(
            title = { Text("تنظیمات", color = GoldAccent, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    // The icon is auto-mirrored, so its direction flips with the layout direction.
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت", tint = GoldAccent)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = SlateMedium)
        )
        // The body scrolls as one column, so every card stays reachable on short screens.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SettingsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle("شخصی‌سازی هوش مصنوعی", Modifier.weight(1f))
                    // A fully rounded pill tinted green when logged in and gold otherwise, at 12%
                    // alpha.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = (if (isLoggedIn) EmeraldSuccess else ChampagneGold).copy(alpha = 0.12f),
                        content = if (isLoggedIn) SettingsSingletons.connectedStatus else SettingsSingletons.inactiveStatus
                    )
                }
                Text(
                    "این اطلاعات به دستیار هوشمند کمک می‌کند پاسخ‌ها را متناسب با شما بنویسد.",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                // The two short fields stay single-line, while the two longer ones allow wrapping.
                SettingsField(nickname, "نام مستعار", "settings_nickname")
                SettingsField(occupation, "حرفه یا سمت", "settings_occupation")
                SettingsField(moreAboutYou, "درباره شما", "settings_more_about_you", singleLine = false)
                SettingsField(customInstructions, "دستورالعمل‌های اختصاصی", "settings_custom_instructions", singleLine = false)
                // Blank feedback hides the line entirely instead of leaving an empty gap.
                if (lastActionFeedback.value.isNotBlank()) {
                    Text(lastActionFeedback.value, color = EmeraldSuccess, fontSize = 12.sp)
                }
                // Recomputed on every recomposition. For example, a saved "Ali" and a typed "Ali "
                // trim to the same text, so Save stays disabled.
                val changed = nickname.value.trim() != savedNickname.value || occupation.value.trim() != savedOccupation.value ||
                    moreAboutYou.value.trim() != savedMoreAboutYou.value || customInstructions.value.trim() != savedCustomInstructions.value
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // isSaving is set before the coroutine starts, so both buttons disable right
                    // away on tap.
                    Button(
                        onClick = {
                            isSaving.value = true
                            scope.launch {
                                saveProfileSettings(
                                    profileManager, isLoggedIn, context, nickname, occupation, moreAboutYou, customInstructions,
                                    isSaving, savedNickname, savedOccupation, savedMoreAboutYou, savedCustomInstructions, lastActionFeedback
                                )
                            }
                        },
                        enabled = changed && !isSaving.value,
                        modifier = Modifier.weight(1f).testTag("settings_save_profile"),
                        colors = ButtonDefaults.buttonColors(containerColor = GoldAccent, contentColor = Color.Black)
                    ) { Text("ذخیره", fontWeight = FontWeight.Bold) }
                    // Enabled only when hasDetails reports stored details and no save or clear is
                    // running.
                    OutlinedButton(
                        onClick = {
                            isSaving.value = true
                            scope.launch {
                                clearProfileSettings(
                                    profileManager, context, isSaving, nickname, occupation, moreAboutYou, customInstructions,
                                    savedNickname, savedOccupation, savedMoreAboutYou, savedCustomInstructions, lastActionFeedback
                                )
                            }
                        },
                        enabled = hasDetails && !isSaving.value,
                        modifier = Modifier.weight(1f).testTag("settings_clear_profile")
                    ) { Text("پاک کردن", color = SettingsDangerRed) }
                }
            }

            SettingsCard {
                SectionTitle("پشتیبان‌گیری و بازیابی")
                // ifBlank shows the no-backup message whenever the details are empty or
                // whitespace.
                Text(
                    backupDetails.value.ifBlank { "هیچ فایل پشتیبانی یافت نشد." },
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("settings_backup_details")
                )
                if (isBackupBusy.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = GoldAccent, strokeWidth = 2.dp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Runs in the screen's scope, so the job is cancelled if the screen leaves
                    // composition.
                    Button(
                        onClick = { scope.launch { runFullBackup(context, isBackupBusy, backupDetails, hasBackup) } },
                        enabled = !isBackupBusy.value,
                        modifier = Modifier.weight(1f).testTag("settings_backup"),
                        colors = ButtonDefaults.buttonColors(containerColor = GoldAccent, contentColor = Color.Black)
                    ) { Text("پشتیبان‌گیری کامل", fontWeight = FontWeight.Bold) }
                    // Receives the picker launcher, so it can open the same document picker used
                    // by restore-from-file.
                    OutlinedButton(
                        onClick = {
                            scope.launch { restoreBackupFlow(context, restoreFilePickerLauncher, isBackupBusy, backupDetails, hasBackup) }
                        },
                        enabled = !isBackupBusy.value,
                        modifier = Modifier.weight(1f).testTag("settings_restore")
                    ) { Text("بازیابی", color = GoldAccent) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = { exportLauncher.launch("Vakilino_Full_Backup.zip") },
                        enabled = !isBackupBusy.value,
                        modifier = Modifier.weight(1f).testTag("settings_export")
                    ) { Text("ذخیره در فایل", color = GoldAccent) }
                    // The MIME list ends with a wildcard, so any file can be picked. The result
                    // goes through the callback defined above.
                    OutlinedButton(
                        onClick = { restoreFilePickerLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) },
                        enabled = !isBackupBusy.value,
                        modifier = Modifier.weight(1f).testTag("settings_restore_file")
                    ) { Text("بازیابی از فایل", color = GoldAccent) }
                }
            }

            // A transparent card, so only its content's own background shows.
            Card(
                colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                content = SettingsSingletons.aboutCardContent
            )

            SettingsCard {
                SectionTitle("حساب کاربری")
                // Name and email are shown on two lines of one text.
                Text("${user.fullName}\n${user.email}", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().testTag("settings_logout")) {
                    Text("خروج از حساب", color = GoldAccent)
                }
                // This only opens the confirmation dialog. onDeleteAccount is called from the
                // dialog's confirm button.
                TextButton(onClick = { showDeleteAccountDialog = true }, modifier = Modifier.fillMaxWidth().testTag("settings_delete_account")) {
                    Text("حذف حساب کاربری", color = SettingsDangerRed)
                }
            }
        }
    }

    // A tap outside the dialog or on cancel just closes it. Confirm closes it first, then calls
    // onDeleteAccount.
    if (showDeleteAccountDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            containerColor = SlateMedium,
            title = { Text("حذف حساب کاربری", color = Color.White, fontWeight = FontWeight.Bold) },
            text = { Text("آیا از حذف حساب کاربری خود مطمئن هستید؟", color = Color.White.copy(alpha = 0.8f)) },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteAccountDialog = false
                        onDeleteAccount()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = SettingsDangerRed, contentColor = Color.White)
                ) { Text("حذف قطعی", fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showDeleteAccountDialog = false }) { Text("انصراف", color = GoldAccent) } }
        )
    }
}

/**
 * The About entry of Settings: a card that tilts while pressed and opens [AboutVakilinoScreen]
 * full screen.
 */
@Composable
fun AboutVakilino3DRow() {
    // The full-screen About dialog is shown while this is true. Back or dismiss sets it false.
    var showAbout by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // The press state comes from the same interaction source the clickable uses.
    val pressed by interaction.collectIsPressedAsState()
    // Animates between 0 and 8 degrees as the press starts and ends.
    val tilt by animateFloatAsState(if (pressed) 8f else 0f, label = "aboutTilt")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                rotationX = tilt
                // Camera distance is in pixels, so scaling it by density keeps the perspective
                // similar across screens.
                cameraDistance = 12f * density
                // Shrinks slightly as it tilts. At the full 8 degrees, 1 - 8/200 gives a scale of
                // 0.96.
                scaleX = 1f - tilt / 200f
                scaleY = 1f - tilt / 200f
            }
            .background(SlateLight, RoundedCornerShape(18.dp))
            .clickable(interactionSource = interaction, indication = null) { showAbout = true }
            .padding(16.dp)
            .testTag("about_vakilino_row"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Default.Info, contentDescription = null, tint = GoldAccent)
        Column(modifier = Modifier.weight(1f)) {
            Text("درباره وکیلینو", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text("قابلیت‌ها، داستان محصول و تیم", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
        }
        // A left-pointing chevron marks the row as opening a new page.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null, tint = GoldAccent)
    }
    if (showAbout) {
        // usePlatformDefaultWidth false lets the About screen use the full window width instead of
        // the platform's dialog width.
        Dialog(
            onDismissRequest = { showAbout = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            AboutVakilinoScreen(onBack = { showAbout = false })
        }
    }
}

/**
 * Shared card shell: full width, rounded corners, medium slate colour, and 16dp padding with 10dp
 * spacing between children.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = SlateMedium)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * Gold bold heading. The modifier lets a caller give it weight inside a row.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, color = GoldAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = modifier)
}

/**
 * Binds a text field straight to a MutableState, so every keystroke updates the editable copy the
 * Save check reads. Multi-line fields start at two lines.
 */
@Composable
private fun SettingsField(state: MutableState<String>, label: String, tag: String, singleLine: Boolean = true) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        colors = profileFieldColors(),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
