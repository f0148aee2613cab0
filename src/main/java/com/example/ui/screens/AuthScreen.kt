/*
 * Builds the login and registration screen. Every text field lives in local Compose state, and a
 * submit button validates those fields and then calls login or register on AuthViewModel. Effects
 * react to the model's loading, error and success flows. A "remember me" flag and the login
 * credentials are kept in the private "auth_prefs" SharedPreferences: they are read when the
 * screen enters composition and written on submit, on successful login and whenever the box is
 * unchecked. When LocalInspectionMode is set, no view model is resolved and every model-derived
 * value falls back to a constant, so the layout can render in a preview. GoldenAuthTextField and
 * GoldenSparkleButton are the private styled pieces the form is built from.
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.R
import com.example.data.User
import com.example.ui.components.GoldSparkleCanvas
import com.example.ui.theme.AppTheme
import com.example.ui.viewmodel.AuthViewModel
import com.example.util.NetworkUtils
import com.example.util.SecurityUtils

/**
 * Gold palette shared by the tabs, fields, checkbox and button; GoldLight, GoldPrimary, GoldDark
 * is the stop order used in every three-stop gold gradient here.
 */
private val GoldLight = Color(0xFFFFE082)     // Light gold
private val GoldPrimary = Color(0xFFD4AF37)   // Primary gold
private val GoldDark = Color(0xFFAA8012)      // Dark gold
/**
 * Unfocused field outline is the primary gold at 35% opacity, so it stays faint until the field
 * gains focus and OutlinedTextField switches to GoldLight.
 */
private val GoldBorder = GoldPrimary.copy(alpha = 0.35f)
/**
 * Translucent card fill at 82% opacity, so the sparkle canvas behind the form still shows through
 * the card.
 */
private val CardBgGlass = Color(0xFF101218).copy(alpha = 0.82f)
private val InputBg = Color(0xFF161922).copy(alpha = 0.9f)

/**
 * The caller sees only onAuthSuccess, invoked with the User read from the view model's success
 * flow. model may be injected; when it is null outside a preview, viewModel() supplies the
 * AuthViewModel instead.
 */
@Composable
fun AuthScreen(
    onAuthSuccess: (User) -> Unit,
    modifier: Modifier = Modifier,
    model: AuthViewModel? = null
) {
    // Context is used for every toast, for opening the preferences file and for the connectivity
    // check before submit.
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val isPreview = LocalInspectionMode.current

    // Drives which fields show, the button label and icon, whether credentials are persisted and
    // whether login or register is called; switching tabs keeps whatever was typed in the shared
    // email and password fields.
    var isLoginMode by remember { mutableStateOf(true) }
    var showPassword by remember { mutableStateOf(false) }

    // Resolution order is: preview gives no model, otherwise the injected model, otherwise
    // viewModel<AuthViewModel>(). Everything below treats a null actualModel as having no backend,
    // so the effects and the final submit call do nothing.
    val actualModel = if (isPreview) null else model ?: viewModel<AuthViewModel>()
    // Each flow is collected as Compose state so a new value recomposes the screen; in preview or
    // without a model, loading falls back to false and error and success to null.
    val isLoading = if (isPreview) false else actualModel?.isLoading?.collectAsState()?.value ?: false
    val error = if (isPreview) null else actualModel?.error?.collectAsState()?.value
    val authSuccessUser = if (isPreview) null else actualModel?.authSuccessUser?.collectAsState()?.value

    // Saved credentials are kept encrypted in SharedPreferences
    val prefs = remember { context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE) }
    // Read once per entry into composition; it seeds the checkbox and decides whether the saved
    // email and password below are loaded at all.
    val savedRememberMe = remember { prefs.getBoolean("remember_me", false) }

    // Toggling later changes only this state; savedRememberMe keeps its first value, and the
    // credential loaders below are not run again.
    var rememberMe by remember { mutableStateOf(savedRememberMe) }

    var name by remember { mutableStateOf("") }
    // Name and phone are never persisted, so they always start empty.
    var phone by remember { mutableStateOf("") }

    // Decrypt persisted credentials at startup
    var email by remember {
        // saved_email is read only when remember_me was true; a missing key or null value becomes
        // "" and skips decryption entirely.
        val stored = if (savedRememberMe) prefs.getString("saved_email", "") ?: "" else ""
        val decrypted = if (stored.isNotBlank()) SecurityUtils.decryptSensitiveData(stored) else ""
        
        // Re-encrypt values that were stored in plain text
        if (stored.isNotBlank() && !stored.startsWith(SecurityUtils.ENC_PREFIX) && decrypted.isNotBlank()) {
            // A stored value without the encryption prefix that still decrypts to non-blank text is
            // written back through encryptSensitiveData. apply() is asynchronous, so this write
            // does not block the first composition.
            prefs.edit().putString("saved_email", SecurityUtils.encryptSensitiveData(decrypted)).apply()
        }
        // The field starts with the decrypted text, or with "" when nothing was stored or
        // remember_me was off.
        mutableStateOf(decrypted)
    }
    
    // Same load-and-migrate sequence as the email, applied to saved_password; the password is
    // never trimmed, so surrounding spaces are kept.
    var password by remember {
        val stored = if (savedRememberMe) prefs.getString("saved_password", "") ?: "" else ""
        val decrypted = if (stored.isNotBlank()) SecurityUtils.decryptSensitiveData(stored) else ""
        
        // A stored value lacking ENC_PREFIX that decrypted to non-blank text is written back
        // encrypted, exactly as for the email.
        if (stored.isNotBlank() && !stored.startsWith(SecurityUtils.ENC_PREFIX) && decrypted.isNotBlank()) {
            prefs.edit().putString("saved_password", SecurityUtils.encryptSensitiveData(decrypted)).apply()
        }
        mutableStateOf(decrypted)
    }

    // Keyed on the success user, so the block restarts whenever that value changes, and it acts
    // only when the value is non-null.
    LaunchedEffect(authSuccessUser) {
        if (!isPreview && actualModel != null) {
            if (authSuccessUser != null) {
                // Credentials are persisted here only for a successful login; a successful
                // registration leaves the stored preferences untouched.
                if (isLoginMode) {
                    // Uses the checkbox state at the moment of success, so unchecking while the
                    // request is running removes the values that submit had already stored.
                    if (rememberMe) {
                        // Encrypt credentials before storing them
                        val encEmail = SecurityUtils.encryptSensitiveData(email.trim())
                        // Email is trimmed before encryption, matching the trim applied on every
                        // edit of the field; the password is stored exactly as typed.
                        val encPass = SecurityUtils.encryptSensitiveData(password)
                        prefs.edit()
                            .putBoolean("remember_me", true)
                            .putString("saved_email", encEmail)
                            .putString("saved_password", encPass)
                            .apply()
                    } else {
                        prefs.edit()
                            .putBoolean("remember_me", false)
                            .remove("saved_email")
                            .remove("saved_password")
                            .apply()
                    }
                }
                // The model is told to clear its success state first; the user captured in this
                // run is still the one passed to the caller afterwards.
                actualModel.clearAuthSuccess()
                onAuthSuccess(authSuccessUser)
            }
        }
    }

    // Keyed on the error text: each new value is shown once as a long toast and clearError is then
    // called; the effect only re-runs when the collected value changes.
    LaunchedEffect(error) {
        if (!isPreview && actualModel != null && error != null) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            actualModel.clearError()
        }
    }

    // Scroll state for the whole column; imePadding shrinks the visible area when the keyboard
    // opens, and scrolling keeps the card reachable.
    val scrollState = rememberScrollState()

    // The canvas is placed first, so it draws beneath the scrolling column in the Box's stacking
    // order.
    Box(modifier = modifier.fillMaxSize()) {
        // Animated gold sparkle background
        GoldSparkleCanvas(modifier = Modifier.fillMaxSize())

        // Insets for status bar, navigation bar and keyboard come before verticalScroll, so the
        // scrolling viewport ends above the keyboard, while the horizontal padding applies to the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Fixed top gap; with Arrangement.Top any leftover height stays empty below the
            // content instead of being spread between items.
            Spacer(modifier = Modifier.height(12.dp))

            // Logo
            Image(
                painter = painterResource(id = R.drawable.logo_transparent),
                contentDescription = "وکیلینو لوگو",
                modifier = Modifier
                    .size(165.dp)
                    .padding(horizontal = 8.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Branded header text with golden gradient
            Text(
                text = "وکیلینو",
                style = MaterialTheme.typography.headlineLarge.copy(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xFFFFEEBA),   // Pale gold highlight
                            GoldLight,
                            GoldPrimary,
                            Color(0xFFFFF7DD),   // Soft gleam
                            GoldLight
                        )
                    )
                ),
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.5.sp
            )

            // Subtitle; its 20.dp bottom padding is the only gap between it and the tab toggle
            // that follows.
            Text(
                text = "دستیار هوشمند و فوق تخصصی حقوقی",
                modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.3.sp
            )

            // Login / register toggle
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(25.dp),
                        ambientColor = Color.Black.copy(alpha = 0.5f),
                        spotColor = GoldPrimary.copy(alpha = 0.15f)
                    )
                    .background(Color(0xFF12141C).copy(alpha = 0.85f), RoundedCornerShape(25.dp))
                    .border(
                        BorderStroke(1.dp, Brush.horizontalGradient(
                            colors = listOf(
                                GoldPrimary.copy(alpha = 0.4f), 
                                Color.White.copy(alpha = 0.08f), 
                                GoldPrimary.copy(alpha = 0.4f)
                            )
                        )),
                        RoundedCornerShape(25.dp)
                    )
                    .padding(4.dp)
            ) {
                // Two equal-weight tabs inside the pill. The pill is 50.dp high with 4.dp padding,
                // leaving 50 − 2×4 = 42.dp, so the 21.dp corner radius gives each tab fully
                // rounded ends.
                Row(modifier = Modifier.fillMaxSize()) {
                    // Tab: Login
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(21.dp))
                            .then(
                                if (isLoginMode) {
                                    // The selected tab gets shadow plus gold gradient and the
                                    // other gets a bare Modifier; since isLoginMode is the only
                                    // input, exactly one tab is highlighted at a time.
                                    Modifier
                                        .shadow(
                                            elevation = 8.dp,
                                            shape = RoundedCornerShape(21.dp),
                                            spotColor = GoldPrimary.copy(alpha = 0.4f)
                                        )
                                        .background(
                                            brush = Brush.horizontalGradient(
                                                colors = listOf(GoldLight, GoldPrimary, GoldDark)
                                            ),
                                            shape = RoundedCornerShape(21.dp)
                                        )
                                } else Modifier
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Indication is null and each tab remembers its own interaction
                                // source, so a tap shows no ripple; the only feedback is the
                                // moving highlight.
                                isLoginMode = true
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Text colour follows selection: near-black on the gold fill, 70% white on
                        // the dark pill background.
                        Text(
                            text = "ورود به حساب",
                            color = if (isLoginMode) Color(0xFF0F1015) else Color.White.copy(alpha = 0.7f),
                            fontSize = 13.5.sp,
                            fontWeight = if (isLoginMode) FontWeight.ExtraBold else FontWeight.Bold
                        )
                    }

                    // Tab: Register
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(21.dp))
                            .then(
                                if (!isLoginMode) {
                                    Modifier
                                        .shadow(
                                            elevation = 8.dp,
                                            shape = RoundedCornerShape(21.dp),
                                            spotColor = GoldPrimary.copy(alpha = 0.4f)
                                        )
                                        .background(
                                            brush = Brush.horizontalGradient(
                                                colors = listOf(GoldLight, GoldPrimary, GoldDark)
                                            ),
                                            shape = RoundedCornerShape(21.dp)
                                        )
                                } else Modifier
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {
                                // Mirror of the login tab; tapping the tab that is already
                                // selected just writes the same value again.
                                isLoginMode = false
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "ثبت\u200cنام جدید",
                            color = if (!isLoginMode) Color(0xFF0F1015) else Color.White.copy(alpha = 0.7f),
                            fontSize = 13.5.sp,
                            fontWeight = if (!isLoginMode) FontWeight.ExtraBold else FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Main form card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 28.dp,
                        shape = RoundedCornerShape(26.dp),
                        ambientColor = Color.Black.copy(alpha = 0.8f),
                        spotColor = GoldPrimary.copy(alpha = 0.2f)
                    ),
                shape = RoundedCornerShape(26.dp),
                colors = CardDefaults.cardColors(containerColor = CardBgGlass),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(
                    1.2.dp,
                    Brush.verticalGradient(
                        listOf(
                            GoldPrimary.copy(alpha = 0.6f), 
                            Color.White.copy(alpha = 0.1f), 
                            GoldPrimary.copy(alpha = 0.25f)
                        )
                    )
                )
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Expanded fields only during Registration mode
                    AnimatedVisibility(
                        visible = !isLoginMode,
                        enter = fadeIn(animationSpec = tween(250)) + expandVertically(animationSpec = tween(300)),
                        exit = fadeOut(animationSpec = tween(200)) + shrinkVertically(animationSpec = tween(250))
                    ) {
                        // Name and phone are shown only in registration mode, but their state
                        // lives in AuthScreen, so text typed there reappears when the register tab
                        // is chosen again.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // 1. Full Name input
                            GoldenAuthTextField(
                                value = name,
                                onValueChange = { name = it },
                                label = "نام و نام خانوادگی",
                                icon = Icons.Filled.Person,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Text,
                                    imeAction = ImeAction.Next
                                ),
                                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
                            )

                            // 2. Mobile Number input
                            GoldenAuthTextField(
                                value = phone,
                                onValueChange = { phone = it },
                                label = "شماره موبایل",
                                icon = Icons.Filled.Phone,
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Phone,
                                    imeAction = ImeAction.Next
                                ),
                                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
                            )
                        }
                    }

                    // Email address box
                    GoldenAuthTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        label = "نشانی ایمیل",
                        icon = Icons.Filled.Email,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) })
                    )

                    // Password box
                    GoldenAuthTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = "کلمه عبور",
                        icon = Icons.Filled.Lock,
                        isPassword = true,
                        passwordVisible = showPassword,
                        onVisibilityToggle = { showPassword = !showPassword },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() })
                    )

                    // Remember me toggle row
                    AnimatedVisibility(
                        visible = isLoginMode,
                        enter = fadeIn(animationSpec = tween(200)) + expandVertically(animationSpec = tween(250)),
                        exit = fadeOut(animationSpec = tween(150)) + shrinkVertically(animationSpec = tween(200))
                    ) {
                        // Forces right-to-left layout for this row alone, so Arrangement.Start
                        // puts the checkbox on the right with the label to its left on any device.
                        CompositionLocalProvider(
                            LocalLayoutDirection provides LayoutDirection.Rtl
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Row taps and checkbox taps run the same toggle:
                                        // unchecking wipes stored credentials at once, while
                                        // checking writes nothing until a submit or a successful
                                        // login.
                                        val nextState = !rememberMe
                                        rememberMe = nextState
                                        
                                        // Clear saved credentials when unchecked
                                        if (!nextState) {
                                            // remember_me is also set to false, so the next time
                                            // the screen is composed the email and password start
                                            // empty even if no submit happens.
                                            prefs.edit()
                                                .putBoolean("remember_me", false)
                                                .remove("saved_email")
                                                .remove("saved_password")
                                                .apply()
                                        }
                                    }
                                    .padding(horizontal = 2.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // Handles direct taps on the box itself with the same logic as the
                                // row, keeping rememberMe and the stored preferences in step.
                                Checkbox(
                                    checked = rememberMe,
                                    onCheckedChange = { nextState ->
                                        rememberMe = nextState
                                        if (!nextState) {
                                            prefs.edit()
                                                .putBoolean("remember_me", false)
                                                .remove("saved_email")
                                                .remove("saved_password")
                                                .apply()
                                        }
                                    },
                                    modifier = Modifier.size(24.dp),
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = GoldPrimary,
                                        uncheckedColor = GoldPrimary.copy(alpha = 0.55f),
                                        checkmarkColor = Color(0xFF0F1015)
                                    )
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // The label's own leading and trailing spaces widen its gap from
                                // the checkbox beyond the 8.dp spacer.
                                Text(
                                    text = " مرا بخاطر بسپار ",
                                    color = Color.White.copy(alpha = 0.88f),
                                    fontSize = 13.5.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }

                    // Extra gap that, added to the column's 14.dp spacing, sets the button 18.dp
                    // below the last visible item.
                    Spacer(modifier = Modifier.height(4.dp))

                    // Submit button
                    val btnText = if (isLoginMode) "ورود به وکیلینو" else "ایجاد حساب و شروع"
                    // Label and icon follow the mode: Lock for login, CheckCircle for
                    // registration.
                    val btnIcon = if (isLoginMode) Icons.Filled.Lock else Icons.Outlined.CheckCircle

                    // Submit steps stop at the first failure: clear focus, ignore the tap while
                    // loading, check required fields for the current mode, check connectivity,
                    // then for login save or clear credentials, and finally call the model.
                    GoldenSparkleButton(
                        text = btnText,
                        icon = btnIcon,
                        isLoading = isLoading,
                        onClick = {
                            focusManager.clearFocus()
                            if (isLoading) return@GoldenSparkleButton

                            // Empty form fields validations
                            val hasRequiredLogin =
                                email.isNotEmpty() && password.isNotEmpty()
                            val hasRequiredRegister =
                                name.isNotEmpty() && email.isNotEmpty() && phone.isNotEmpty() && password.isNotEmpty()

                            if (isLoginMode && !hasRequiredLogin) {
                                // Required fields are tested with isNotEmpty, so a field holding
                                // only spaces counts as filled; login needs email and password,
                                // registration needs all four.
                                Toast.makeText(
                                    context,
                                    "لطفاً تمامی فیلدها را کامل کنید",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@GoldenSparkleButton
                            }
                            if (!isLoginMode && !hasRequiredRegister) {
                                // Registration additionally requires name and phone; both modes
                                // show the same short toast text.
                                Toast.makeText(
                                    context,
                                    "لطفاً تمامی فیلدها را کامل کنید",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@GoldenSparkleButton
                            }

                            // Check network connectivity
                            if (!NetworkUtils.isNetworkAvailable(context)) {
                                // Connectivity is checked after validation, so an incomplete form
                                // reports missing fields even when offline, and nothing is written
                                // to the preferences while offline.
                                Toast.makeText(
                                    context,
                                    "اتصال اینترنت برقرار نیست. لطفاً شبکه را بررسی کنید.",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@GoldenSparkleButton
                            }

                            if (isLoginMode) {
                                // Save or clear remembered credentials
                                if (rememberMe) {
                                    // Credentials are saved before the request is sent, so a
                                    // failed login still leaves them stored; on success the effect
                                    // above writes them again.
                                    prefs.edit()
                                        .putBoolean("remember_me", true)
                                        // Store credentials encrypted
                                        .putString("saved_email", SecurityUtils.encryptSensitiveData(email.trim()))
                                        .putString("saved_password", SecurityUtils.encryptSensitiveData(password))
                                        .apply()
                                } else {
                                    // With the box unchecked at submit, the flag and both saved
                                    // values are removed before the request goes out.
                                    prefs.edit()
                                        .putBoolean("remember_me", false)
                                        .remove("saved_email")
                                        .remove("saved_password")
                                        .apply()
                                }
                                // With a null model this call is skipped, so submit ends without
                                // contacting anything.
                                actualModel?.login(email, password)
                            } else {
                                // Registration sends the four field values as they stand (email
                                // already trimmed by its field) and writes nothing to the
                                // preferences.
                                actualModel?.register(name, email, phone, password)
                            }
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(18.dp))

            // Privacy notice
            Row(
                modifier = Modifier.padding(bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Decorative icon with no content description; the text beside it carries the
                // message.
                Icon(
                    imageVector = Icons.Outlined.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = GoldPrimary.copy(alpha = 0.8f)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "اطلاعات حقوقی شما با رمزنگاری پیشرفته محافظت می\u200cشود",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.5.sp
                )
            }
        }
    }
}

/**
 * Shared outlined field for all four inputs. It uses fixed gold colours and single-line input, and
 * its leading icon reuses the label as its content description. For passwords it adds a visibility
 * toggle driven entirely by the caller's passwordVisible flag.
 */
@Composable
private fun GoldenAuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onVisibilityToggle: (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // The eye button exists only when the field is a password and a toggle callback was supplied;
    // a password field without a callback stays masked with no way to reveal it.
    val trailingIconView: (@Composable () -> Unit)? =
        if (isPassword && onVisibilityToggle != null) {
            {
                IconButton(onClick = onVisibilityToggle, modifier = Modifier.size(36.dp)) {
                    Icon(
                        if (passwordVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = "نمایش کلمه عبور",
                        modifier = Modifier.size(20.dp),
                        tint = GoldLight.copy(alpha = 0.7f)
                    )
                }
            }
        } else null

    // Masking follows passwordVisible: true shows plain text, false applies
    // PasswordVisualTransformation; non-password fields are never masked.
    val visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None

    val premiumShape = RoundedCornerShape(16.dp)

    // isError is fixed to false, so feedback about the input comes only from toasts, never from
    // the field outline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = {
            Text(
                text = label,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        },
        leadingIcon = {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(21.dp),
                tint = GoldPrimary
            )
        },
        trailingIcon = trailingIconView,
        isError = false,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = premiumShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color(0xFFFFFDF8),
            unfocusedTextColor = Color(0xFFEBEBEF),
            focusedContainerColor = InputBg,
            unfocusedContainerColor = InputBg,
            focusedBorderColor = GoldLight,
            unfocusedBorderColor = GoldBorder,
            cursorColor = GoldPrimary,
            focusedLabelColor = GoldLight,
            unfocusedLabelColor = Color.White.copy(alpha = 0.5f)
        )
    )
}

/**
 * Full-width gold button that shrinks slightly and lowers its shadow while pressed, and shows a
 * spinner in place of icon and label while loading. It stays clickable while loading, so callers
 * have to ignore clicks themselves, as AuthScreen's onClick does.
 */
@Composable
private fun GoldenSparkleButton(
    text: String,
    icon: ImageVector,
    isLoading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Press state comes from the same interaction source handed to clickable below, which is what
    // lets the scale and shadow react to touches.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Animates between 1.0 and 0.97, a 3% shrink: the 54.dp button draws about 52.4.dp tall while
    // held, and the spring with stiffness 400 carries it back on release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.97f else 1.0f,
        animationSpec = spring(stiffness = 400f),
        label = "btn_scale"
    )

    // Lower shadow while pressed
    val shadowElevation = if (isPressed) 6.dp else 16.dp

    // graphicsLayer precedes shadow, background and border, so scaling shrinks all three together;
    // clip precedes clickable, so the white ripple stays inside the rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .shadow(
                elevation = shadowElevation,
                shape = RoundedCornerShape(16.dp),
                ambientColor = GoldPrimary.copy(alpha = 0.4f),
                spotColor = GoldPrimary.copy(alpha = 0.8f)
            )
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFFFF1BD),  // Pale gold highlight
                        GoldLight,
                        GoldPrimary,
                        GoldDark
                    )
                ),
                shape = RoundedCornerShape(16.dp)
            )
            // Light highlight border for a glossy edge
            .border(
                BorderStroke(
                    1.2.dp,
                    Brush.horizontalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.8f),
                            GoldLight,
                            Color.White.copy(alpha = 0.5f)
                        )
                    )
                ),
                RoundedCornerShape(16.dp)
            )
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = Color.White),
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Loading swaps the whole content; the Box keeps its fixed 54.dp height, so the button
        // does not change size.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color(0xFF1A1504),
                strokeWidth = 2.6.dp
            )
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF141002)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = text,
                    color = Color(0xFF141002),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.3.sp
                )
            }
        }
    }
}

/**
 * Preview passes a null model; in inspection mode AuthScreen also resolves no view model and its
 * effects do nothing, so only the default layout is drawn.
 */
@SuppressLint("ViewModelConstructorInComposable")
@Preview(showBackground = true, backgroundColor = 0xFF090806)
@Composable
fun AuthScreenPreview() {
    // AppTheme supplies the MaterialTheme typography that the header text copies its style from.
    AppTheme {
        AuthScreen(
            onAuthSuccess = {},
            model = null
        )
    }
}
