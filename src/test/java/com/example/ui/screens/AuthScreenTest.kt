/*
 * Renders AuthScreen with a real AuthViewModel and fills its forms by their labels. One test shows
 * an incomplete registration is refused with a toast and no account is made. A complete
 * registration then signs up and hands the User to onAuthSuccess. The other test shows remember-me
 * keeps the password encrypted with SecurityUtils and restores the email when the screen is
 * composed afresh.
 */
package com.example.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.data.User
import com.example.stubs.SupabaseStandIn
import com.example.ui.viewmodel.AuthViewModel
import com.example.util.SecurityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServerRule()).around(ComponentActivityRegistered(app)).around(composeRule)

    // The view model resumes on the main looper, which waitUntil alone does not run here.
    private fun waitFor(done: () -> Boolean) = composeRule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * hasText matches either a field's label or its current text, which is how the saved email is
     * found later.
     */
    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))

    /**
     * substring = true lets a partial label match, and scrolling first brings rows below the
     * screen into reach.
     */
    private fun tap(text: String) = composeRule.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test
    fun registerFormSignsUpAndAnEmptyFieldIsRefused() {
        var signedUp: User? = null
        composeRule.setContent { AuthScreen(onAuthSuccess = { signedUp = it }, model = AuthViewModel(app)) }
        tap("ثبت\u200cنام جدید")
        field("نام و نام خانوادگی").performTextInput("رضا کریمی")
        field("نشانی ایمیل").performTextInput("screen@vakil.ir")
        field("کلمه عبور").performTextInput("secret123")

        // The mobile field was left empty, so the form is refused and no user exists at the
        // server.
        tap("ایجاد حساب و شروع")
        composeRule.waitForIdle()
        assertEquals("لطفاً تمامی فیلدها را کامل کنید", ShadowToast.getTextOfLatestToast())
        assertNull(SupabaseStandIn.findUserByEmail("screen@vakil.ir"))

        field("شماره موبایل").performTextInput("09120000001")
        tap("ایجاد حساب و شروع")
        waitFor { signedUp != null }
        assertEquals("screen@vakil.ir", signedUp!!.email)
        assertEquals("رضا کریمی", signedUp!!.fullName)
    }

    @Test
    fun rememberMeKeepsTheCredentialsEncryptedForTheNextVisit() {
        // Changing screen changes the key, which disposes AuthScreen and builds a new one with a
        // new AuthViewModel.
        var screen by mutableIntStateOf(0)
        var signedIn: User? = null
        composeRule.setContent {
            key(screen) { AuthScreen(onAuthSuccess = { signedIn = it }, model = AuthViewModel(app)) }
        }
        tap("ثبت\u200cنام جدید")
        field("نام و نام خانوادگی").performTextInput("سارا")
        field("شماره موبایل").performTextInput("09120000002")
        field("نشانی ایمیل").performTextInput("remember@vakil.ir")
        field("کلمه عبور").performTextInput("secret123")
        tap("ایجاد حساب و شروع")
        waitFor { signedIn != null }

        signedIn = null
        // No text is typed here, so the login form is sent with the values already in its fields.
        tap("ورود به حساب")
        tap("مرا بخاطر بسپار")
        tap("ورود به وکیلینو")
        waitFor { signedIn != null }
        // Mode 0 is MODE_PRIVATE.
        val prefs = app.getSharedPreferences("auth_prefs", 0)
        assertTrue(prefs.getBoolean("remember_me", false))
        val saved = prefs.getString("saved_password", "")!!
        // The prefix marks an encrypted value, and decrypting it gives the typed password back.
        assertTrue(saved.startsWith(SecurityUtils.ENC_PREFIX))
        assertEquals("secret123", SecurityUtils.decryptSensitiveData(saved))

        screen++ // the screen is shown again: the saved email comes back into its field
        composeRule.waitForIdle()
        field("remember@vakil.ir").assertExists()
    }
}
