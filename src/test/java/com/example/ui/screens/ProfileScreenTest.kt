/*
 * Exercises ProfileScreen under Robolectric with the sign-in server running. One test edits the
 * name and phone and checks that nothing is saved until the correct current password is given.
 * After that, the new password works for login. The other test crops a picked picture into a
 * square avatar, checks it on disk and in the account metadata, then deletes it from both places.
 * registeredUser and pickedPortrait, internal helpers at the end, build the signed-up user and the
 * picture file the tests start from. The rule chain starts the server, registers
 * ComponentActivity, then runs the compose rule.
 */
package com.example.ui.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.data.AppDatabase
import com.example.data.AuthRepository
import com.example.data.AuthResult
import com.example.data.User
import com.example.data.UserSessionManager
import com.example.data.awaitValue
import com.example.stubs.SupabaseStandIn
import com.example.ui.viewmodel.AuthViewModel
import com.example.util.UserProfilePhotoManager
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServerRule()).around(ComponentActivityRegistered(app)).around(composeRule)

    /**
     * A getter, so the DAO is fetched from the database singleton on each use.
     */
    private val userDao get() = AppDatabase.getDatabase(app).userDao()

    /**
     * Scrolls the node into view first, since the form is taller than what one screen shows at a
     * time.
     */
    private fun tap(tag: String) = composeRule.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun editsNameAndPhoneAndChangesThePasswordOnlyWithTheRightCurrentOne() {
        // The screen starts with a blank name; the profile refresh fills it from the server.
        val user = registeredUser(app, "profile@vakil.ir")
        var updated: User? = null
        composeRule.setContent { ProfileScreen(user.copy(fullName = ""), { updated = it }, {}) }
        // The refresh has finished only when the blank name is replaced by the registered one.
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(hasText("مریم احمدی")).fetchSemanticsNodes().isNotEmpty() }

        composeRule.onNodeWithTag("profile_name").performTextReplacement("مریم رضایی")
        composeRule.onNodeWithTag("profile_phone").performTextReplacement("09350000000")
        // With a wrong current password, the save must be refused with the toast, and the update
        // callback must never run. The server row must keep the old name, so the name and phone
        // edits are not saved on their own either.
        composeRule.onNodeWithTag("profile_current_password").performTextInput("wrong-one")
        composeRule.onNodeWithTag("profile_new_password").performTextInput("newSecret456")
        tap("profile_save")
        composeRule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "رمز عبور فعلی صحیح نیست" }
        assertNull(updated)
        assertEquals("مریم احمدی", SupabaseStandIn.rows("profiles").single()["full_name"]!!.jsonPrimitive.content)

        // secret123 is the password registeredUser signed up with.
        composeRule.onNodeWithTag("profile_current_password").performTextReplacement("secret123")
        tap("profile_save")
        composeRule.waitUntil(15_000) { updated != null }
        val row = SupabaseStandIn.rows("profiles").single()
        assertEquals("مریم رضایی", row["full_name"]!!.jsonPrimitive.content)
        assertEquals("09350000000", row["phone"]!!.jsonPrimitive.content)
        // The new phone must reach the local Room user as well as the server row.
        assertEquals("09350000000", runBlocking { userDao.getUserByEmail("profile@vakil.ir") }!!.phoneNumber)
        val repo = AuthRepository(app, userDao, UserSessionManager(app))
        // A fresh login through AuthRepository with the new password shows that the change reached
        // the sign-in server.
        assertTrue(runBlocking { repo.login("profile@vakil.ir", "newSecret456") } is AuthResult.Success)
    }

    @Test
    fun cropsAndSavesAnAvatarThenRemovesIt() {
        val user = registeredUser(app, "avatar@vakil.ir")
        val picked = pickedPortrait(app)
        // Every launch from the screen is answered at once with the picked file's URI in place of
        // the system picker.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(picked))
                }
            }
        }
        composeRule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ProfileScreen(user, {}, {}) }
        }
        composeRule.onNodeWithText("تغییر عکس").performClick()
        // The confirm button is enabled only once the picked image has loaded into the crop step.
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(hasText("تأیید") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("تأیید").performClick()
        composeRule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "عکس پروفایل با موفقیت برش و در حساب شما ذخیره شد" }

        // The source is 600×400, so a saved file with equal width and height shows the crop made
        // it square.
        val path = UserProfilePhotoManager.getPhotoPath(app, user.email, user.id.toString())!!
        val saved = android.graphics.BitmapFactory.decodeFile(path)
        assertEquals(saved.width, saved.height)
        val account = SupabaseStandIn.findUserByEmail("avatar@vakil.ir")!!
        assertTrue(account.metadata["avatar_base64"]!!.jsonPrimitive.content.isNotBlank())

        // Deleting asks for confirmation first. The file, the stored path and the metadata key
        // must all be gone afterwards.
        composeRule.onNodeWithText("حذف عکس").performScrollTo().performClick()
        composeRule.onNodeWithText("حذف قطعی").performClick()
        composeRule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "عکس پروفایل با موفقیت حذف شد" }
        assertFalse(File(path).exists())
        assertNull(UserProfilePhotoManager.getPhotoPath(app, user.email, user.id.toString()))
        assertFalse("avatar_base64" in account.metadata)
    }
}

/** A user with an account on the sign-in server, signed in as the auth screen signs them in. */
internal fun registeredUser(app: Application, email: String): User {
    // Registers through AuthViewModel, the same path the auth screen takes, and blocks in
    // awaitValue until authSuccessUser is non-null. The name and password here are the ones the
    // profile test expects to find.
    val vm = AuthViewModel(app)
    vm.register("مریم احمدی", email, "09121112233", "secret123")
    return vm.authSuccessUser.awaitValue { it != null }!!
}

/** A landscape picture in the cache, as a gallery pick hands it over. */
internal fun pickedPortrait(app: Application): File = File(app.cacheDir, "portrait.png").apply {
    outputStream().use {
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(120, 80, 40)) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
}
