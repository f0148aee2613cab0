/*
 * Builds the user profile screen and its dialogs, keeping the form and dialog state in remembered
 * Compose state inside ProfileScreen. The form values are MutableState holders that are handed to
 * suspend helpers launched in the screen's coroutine scope, so those helpers get the same objects
 * the fields display. Two keyed effects load the remote profile data and the local photo path, and
 * a shared photo trigger flow restarts the photo load and changes the image cache key. Picking an
 * image sets a URI that opens the crop dialog, whose confirm callback passes the bitmap and the
 * photo path state to a save helper.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.example.data.AppDatabase
import com.example.data.AuthRepository
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionStatus
import com.example.data.User
import com.example.data.UserSessionManager
import com.example.ui.components.ProfilePhotoCropDialog
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateDark
import com.example.ui.theme.SlateLight
import com.example.ui.theme.SlateMedium
import com.example.util.UserProfilePhotoManager
import java.io.File
import kotlinx.coroutines.launch

/**
 * Short alias for the holder of the screen's fixed icon, label, badge and placeholder lambdas
 * reused below.
 */
private val ProfileSingletons = `ComposableSingletons$ProfileScreenKt`
/**
 * Shared by the delete chip, the expired badge and the delete confirmation button.
 */
private val DangerRed = Color(0xFFEF5350)

/**
 * The "profile" route: the avatar with its photo dialogs, the subscription badge and the form for
 * name, phone and password. Saving goes through [updateUserProfile], which checks the current
 * password before a password change and then calls [onUpdateUser] and [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(currentUser: User, onUpdateUser: (User) -> Unit, onBack: () -> Unit) {
    // The remembered repositories and managers receive the application context rather than the
    // activity. The activity context is still used for image requests and is passed to the
    // launched helpers.
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    // remember has no key here, so each object is created once while the screen stays in
    // composition.
    val userDao = remember { AppDatabase.getDatabase(appContext).userDao() }
    val authRepository = remember { AuthRepository(appContext, userDao, UserSessionManager(appContext)) }
    val subscriptionManager = remember { SubscriptionManager.getInstance(appContext) }
    // Collecting the flow as state recomposes the subscription badge whenever the manager emits a
    // new status.
    val subscriptionStatus by subscriptionManager.subscriptionStatus.collectAsState()

    // These holders are kept as MutableState objects, not delegated vars, so they can be passed
    // into the helpers. Without a remember key they start from the first currentUser, and a later
    // user value does not reseed them.
    val fullName = remember { mutableStateOf(currentUser.fullName) }
    val phoneNumber = remember { mutableStateOf(currentUser.phoneNumber) }
    val emailRemote = remember { mutableStateOf(currentUser.email) }
    // Both password fields start empty on every visit and are only sent to updateUserProfile on
    // save.
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val isLoadingRemote = remember { mutableStateOf(false) }
    val profilePhotoPath = remember { mutableStateOf<String?>(null) }
    // These flags and the crop URI are purely local UI switches, so delegated vars are enough.
    var showPhotoDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // A non-null value shows the crop dialog further down; both its dismiss and confirm callbacks
    // reset it to null.
    var cropSourceUri by remember { mutableStateOf<Uri?>(null) }
    // The trigger is collected here so that a change both restarts the photo-path effect and
    // alters the image memory cache key.
    val photoTrigger by UserProfilePhotoManager.photoUpdateTrigger.collectAsState()

    // Runs when the screen enters composition and again if the user id changes. The remote id is
    // read at that moment and handed to refreshProfile together with the three form states.
    LaunchedEffect(currentUser.id) {
        refreshProfile(authRepository.getCurrentSupabaseUserId(), subscriptionManager, authRepository, fullName, phoneNumber, emailRemote)
    }
    // Keyed on both email and trigger, so a new photo reloads the path even when the email is
    // unchanged. A null result hides both delete entry points.
    LaunchedEffect(currentUser.email, photoTrigger) {
        profilePhotoPath.value = loadProfilePhotoPath(context, currentUser)
    }

    // GetContent delivers null when the picker is cancelled, and only a real URI opens the crop
    // dialog.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) cropSourceUri = uri
    }

    Column(modifier = Modifier.fillMaxSize().background(SlateDark).testTag("profile_screen")) {
        TopAppBar(
            title = { Text("پروفایل کاربری", color = GoldAccent, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack, content = ProfileSingletons.backIcon) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = SlateMedium)
        )
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Tapping the circular avatar opens the photo options dialog instead of starting the
            // picker directly.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(SlateLight)
                    .border(2.dp, GoldAccent, CircleShape)
                    .clickable { showPhotoDialog = true }
                    .testTag("profile_avatar")
            ) {
                // With no path, the data is null and the error placeholder shows. The cache key
                // joins the path and trigger: path P with trigger 3 gives "P_3" and with trigger 4
                // gives "P_4", so a rewritten file at the same path is not served from the memory
                // cache.
                SubcomposeAsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(profilePhotoPath.value?.let { File(it) })
                        .memoryCacheKey("${profilePhotoPath.value}_$photoTrigger")
                        .build(),
                    contentDescription = "عکس پروفایل",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    loading = ProfileSingletons.photoLoadingIndicator,
                    error = ProfileSingletons.photoErrorPlaceholder
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Surface(
                    onClick = { pickPhoto.launch("image/*") },
                    shape = RoundedCornerShape(50),
                    color = GoldAccent.copy(alpha = 0.12f),
                    content = ProfileSingletons.changePhotoChip
                )
                // The delete chip only exists while a photo path is known.
                if (profilePhotoPath.value != null) {
                    Surface(
                        onClick = { showDeleteDialog = true },
                        shape = RoundedCornerShape(50),
                        color = DangerRed.copy(alpha = 0.12f),
                        content = ProfileSingletons.deletePhotoChip
                    )
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = SlateMedium),
                shape = RoundedCornerShape(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("اشتراک ویژه", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Any status other than Active is treated as expired for colour, tag and badge
                    // content.
                    val active = subscriptionStatus is SubscriptionStatus.Active
                    // Tapping the badge does nothing while active or when no remote user id is
                    // available. Otherwise it launches refreshInactiveSubscription with that id.
                    Surface(
                        onClick = {
                            val uid = authRepository.getCurrentSupabaseUserId()
                            if (!active && uid != null) scope.launch { refreshInactiveSubscription(subscriptionManager, uid) }
                        },
                        shape = RoundedCornerShape(50),
                        color = (if (active) Color(0xFF4CAF50) else DangerRed).copy(alpha = 0.15f),
                        modifier = Modifier.testTag(if (active) "subscription_active" else "subscription_expired"),
                        content = if (active) ProfileSingletons.activeSubscriptionBadge else ProfileSingletons.expiredSubscriptionBadge
                    )
                    // Unlike the badge, this refresh is offered regardless of the current status.
                    IconButton(
                        onClick = { scope.launch { refreshSubscriptionAndNotify(authRepository, subscriptionManager, context) } },
                        content = ProfileSingletons.refreshSubscriptionIcon
                    )
                }
            }

            ProfileField(fullName, "نام و نام خانوادگی", ProfileSingletons.nameFieldIcon, "profile_name")
            ProfileField(phoneNumber, "شماره تماس", ProfileSingletons.phoneFieldIcon, "profile_phone", KeyboardType.Phone)
            // The email cannot be edited here: input is discarded and the shown value changes only
            // when emailRemote is written elsewhere.
            OutlinedTextField(
                value = emailRemote.value,
                onValueChange = {},
                readOnly = true,
                label = { Text("ایمیل") },
                singleLine = true,
                colors = profileFieldColors(),
                modifier = Modifier.fillMaxWidth().testTag("profile_email")
            )
            ProfileField(currentPassword, "رمز عبور فعلی", ProfileSingletons.currentPasswordFieldIcon, "profile_current_password", KeyboardType.Password, password = true)
            ProfileField(newPassword, "رمز عبور جدید (اختیاری)", ProfileSingletons.newPasswordFieldIcon, "profile_new_password", KeyboardType.Password, password = true)

            // The button is disabled while isLoadingRemote is true. In this file that flag is only
            // passed to updateUserProfile, so the helper alone controls when saving can be pressed
            // again.
            Button(
                onClick = {
                    scope.launch {
                        updateUserProfile(
                            authRepository, context, currentUser, onUpdateUser, onBack, newPassword, fullName,
                            phoneNumber, currentPassword, isLoadingRemote, emailRemote, userDao
                        )
                    }
                },
                enabled = !isLoadingRemote.value,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("profile_save"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GoldAccent, contentColor = Color.Black)
            ) {
                // While loading, a spinner replaces the label inside the same button.
                if (isLoadingRemote.value) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.Black, strokeWidth = 2.dp)
                } else {
                    Text("ذخیره تغییرات", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // The dialogs are declared after the layout and appear as separate windows, driven only by
    // their boolean flags.
    if (showPhotoDialog) {
        AlertDialog(
            onDismissRequest = { showPhotoDialog = false },
            containerColor = SlateMedium,
            title = ProfileSingletons.photoDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The dialog is closed before the picker is launched, so it is gone when the
                    // picker returns.
                    Card(
                        onClick = {
                            showPhotoDialog = false
                            pickPhoto.launch("image/*")
                        },
                        colors = CardDefaults.cardColors(containerColor = SlateLight),
                        content = ProfileSingletons.pickPhotoRow
                    )
                    // Choosing delete here does not remove anything itself; it only hands off to
                    // the confirmation dialog.
                    if (profilePhotoPath.value != null) {
                        Card(
                            onClick = {
                                showPhotoDialog = false
                                showDeleteDialog = true
                            },
                            colors = CardDefaults.cardColors(containerColor = SlateLight),
                            content = ProfileSingletons.deletePhotoRow
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showPhotoDialog = false }, content = ProfileSingletons.closePhotoDialogButtonLabel) }
        )
    }

    // The photo is removed only from this dialog's confirm button. The dialog flag is cleared
    // before the coroutine starts, so repeated taps cannot queue a second removal from the same
    // dialog.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            containerColor = SlateMedium,
            icon = ProfileSingletons.deletePhotoDialogIcon,
            title = ProfileSingletons.deletePhotoDialogTitle,
            text = ProfileSingletons.deletePhotoDialogMessage,
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteDialog = false
                        scope.launch { removeProfilePhoto(context, currentUser, authRepository, profilePhotoPath) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = DangerRed, contentColor = Color.White),
                    content = ProfileSingletons.confirmDeleteButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }, content = ProfileSingletons.cancelDeleteButtonLabel) }
        )
    }

    // The crop dialog stays up while the URI is set. On confirm, the URI is cleared first so the
    // dialog closes before the save coroutine runs with the cropped bitmap.
    cropSourceUri?.let { uri ->
        ProfilePhotoCropDialog(
            sourceUri = uri,
            onDismiss = { cropSourceUri = null },
            onConfirm = { bitmap ->
                cropSourceUri = null
                scope.launch { saveCroppedProfilePhoto(context, currentUser, bitmap, authRepository, profilePhotoPath) }
            }
        )
    }
}

/**
 * Shared colours for the editable fields and the read-only email field. It is internal, so other
 * screens in the module can reuse it.
 */
@Composable
internal fun profileFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = GoldAccent,
    unfocusedBorderColor = GoldAccent.copy(alpha = 0.35f),
    focusedLabelColor = GoldAccent,
    unfocusedLabelColor = Color.White.copy(alpha = 0.6f),
    cursorColor = GoldAccent
)

/**
 * Binds a text field directly to the given MutableState. The password flag switches masking on,
 * and the tag feeds testTag for UI tests.
 */
@Composable
private fun ProfileField(
    state: MutableState<String>,
    label: String,
    icon: @Composable () -> Unit,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false
) {
    // Every keystroke is written straight back into the caller's state, so the value passed to the
    // save helper is whatever is on screen.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        leadingIcon = icon,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = profileFieldColors(),
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}
