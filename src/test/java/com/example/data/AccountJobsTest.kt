/*
 * Drives registration, sign-in, session restore, profile editing, sign-out and re-registration
 * through AuthViewModel and AuthRepository, then checks the stores each step writes: the profiles
 * rows held by SupabaseStandIn, the Room users table, UserSessionManager's caches and the SDK's
 * stored session. AuthViewModel publishes its results on StateFlows from work it posts to its Main
 * scope, so the tests wait with awaitValue or awaitRead instead of reading state right after a
 * call. The register helper is the shared setup step, and most tests build the account they need
 * through it before checking one job.
 */
package com.example.data

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import com.example.StandInServerRule
import com.example.restoredPair
import com.example.stubs.SupabaseStandIn
import com.example.ui.screens.updateUserProfile
import com.example.ui.viewmodel.AuthViewModel
import com.example.util.SecurityUtils
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The account jobs through AuthViewModel / AuthRepository, against the stand-in Supabase server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * The rule starts the server before each test method and stops it afterwards, so server rows
     * never carry over from one test to the next.
     */
    @get:Rule val server = StandInServerRule()

    /**
     * Assigned while the test object is built, so SupabaseClient holds the application context
     * before any test body reaches SupabaseClient.client.
     */
    private val app = (appContext() as Application).also { SupabaseClient.appContext = it }
    private val userDao = AppDatabase.getDatabase(app).userDao()
    private val sessions = UserSessionManager(app)

    /**
     * Registers through the view model, waits for the outcome and returns the user; asserting that
     * the error is null makes a failed registration show its message here instead of ending in a
     * NullPointerException at the `!!`.
     */
    private fun register(vm: AuthViewModel, email: String, password: String = "secret123"): User {
        vm.register("مریم احمدی", email, "09121112233", password)
        // The predicate also checks the error flow because a failed registration leaves
        // authSuccessUser null, and without that check the wait would run all 500 polls before
        // timing out.
        vm.authSuccessUser.awaitValue { it != null || vm.error.value != null }
        assertNull(vm.error.value)
        return vm.authSuccessUser.value!!
    }

    @Test
    fun registerCreatesProfileRoomUserAndSession() = runBlocking {
        val user = register(AuthViewModel(app), "reg@vakil.ir")

        val uid = SupabaseClient.client.auth.currentUserOrNull()!!.id
        val row = SupabaseStandIn.rows("profiles").single()
        // The profile row's id must equal the SDK's signed-in user id, which ties the auth user to
        // its profiles row.
        assertEquals(uid, row["id"]!!.jsonPrimitive.content)
        assertEquals("مریم احمدی", row["full_name"]!!.jsonPrimitive.content)
        val local = userDao.getUserByEmail("reg@vakil.ir")!!
        assertEquals(user.id, local.id)
        // Room stores only a hash, so the plain password is checked against it with
        // verifyPassword.
        assertTrue(SecurityUtils.verifyPassword("secret123", local.passwordHash))
        assertEquals(uid, sessions.getCachedSupabaseUserId())
        assertEquals("09121112233", sessions.getCachedUser()!!.phoneNumber)

        // The same email again: the server's duplicate answer becomes the Persian message.
        val again = AuthViewModel(app)
        // A fresh view model, so its error flow starts out null and the wait sees only this call's
        // result.
        again.register("x", "reg@vakil.ir", "0912", "secret123")
        assertEquals("کاربری با این ایمیل قبلاً ثبت نام کرده است.", again.error.awaitValue { it != null })
    }

    @Test
    fun aSignUpThatAwaitsEmailConfirmationSaysTheAccountWasMade() {
        // With confirmEmails on, sign-up returns no session, and the view model reports that on
        // its error flow even though the account exists on the server, as the findUserByEmail
        // check shows.
        SupabaseStandIn.confirmEmails = true
        val vm = AuthViewModel(app)
        vm.register("مریم احمدی", "confirm@vakil.ir", "09121112233", "secret123")
        assertEquals("حساب شما ساخته شد. لطفاً ابتدا ایمیل خود را تایید کنید و سپس وارد شوید.", vm.error.awaitValue { it != null })
        assertNotNull(SupabaseStandIn.findUserByEmail("confirm@vakil.ir"))
    }

    @Test
    fun signInWithTheRightPasswordAndOnceWithAWrongOne() = runBlocking {
        register(AuthViewModel(app), "login@vakil.ir")
        // Clearing the local session cache means the logins below cannot be answered from a cached
        // user.
        sessions.clearSession()

        val wrong = AuthViewModel(app)
        wrong.login("login@vakil.ir", "not-it")
        assertEquals("ایمیل یا رمز عبور اشتباه است.", wrong.error.awaitValue { it != null })
        // A rejected login must leave no user cached behind.
        assertNull(sessions.getCachedUser())

        val vm = AuthViewModel(app)
        vm.login("login@vakil.ir", "secret123")
        val user = vm.authSuccessUser.awaitValue { it != null }!!
        // Name and phone come back from the profile row.
        assertEquals("مریم احمدی", user.fullName)
        assertEquals("09121112233", user.phoneNumber)
        // A successful login also caches the SDK's user id in UserSessionManager.
        assertEquals(SupabaseClient.client.auth.currentUserOrNull()!!.id, sessions.getCachedSupabaseUserId())
    }

    @Test
    fun restoresTheSessionOnANewStart() = runBlocking {
        register(AuthViewModel(app), "restore@vakil.ir")
        val uid = SupabaseClient.client.auth.currentUserOrNull()!!.id

        // A new start: the SDK holds nothing in memory and loads the stored (encrypted) session.
        SupabaseClient.client.auth.clearSession()
        // The backup copy is still in preferences after clearSession and starts with ENC_PREFIX,
        // so it was written encrypted, and loadFromStorage below can read it back.
        assertTrue(app.getSharedPreferences("supabase_session", 0).getString("backup_session", "")!!.startsWith(SecurityUtils.ENC_PREFIX))
        assertTrue(SupabaseClient.client.auth.loadFromStorage())
        // The Elvis accepts the id from whichever of the current user or the current session's
        // user the SDK has filled after loading.
        assertEquals(uid, SupabaseClient.client.auth.currentUserOrNull()?.id ?: SupabaseClient.client.auth.currentSessionOrNull()?.user?.id)

        // A new UserSessionManager, so the user and Supabase id are rebuilt from stored data and
        // not from this test's manager.
        val (user, supabaseId) = restoredPair(UserSessionManager(app), userDao, app)!!
        assertEquals("restore@vakil.ir", user.email)
        assertEquals("مریم احمدی", user.fullName)
        assertEquals(uid, supabaseId)
    }

    @Test
    fun editsProfileAndChangesPasswordAfterTheCurrentPasswordCheck() = runBlocking {
        val user = register(AuthViewModel(app), "edit@vakil.ir")
        val repo = AuthRepository(app, userDao, sessions)
        val name = mutableStateOf("مریم رضایی")
        val phone = mutableStateOf("09350000000")
        val current = mutableStateOf("wrong-one")
        val newPw = mutableStateOf("newSecret456")
        val email = mutableStateOf("edit@vakil.ir")
        var updated: User? = null
        // Calls the profile screen's update function with these state holders; the first lambda
        // records the user it reports back, so updated stays null when the update is refused.
        suspend fun submit() = updateUserProfile(repo, app, user, { updated = it }, {}, newPw, name, phone, current,
            mutableStateOf(false), email, userDao)

        // With a wrong current password nothing is written: a toast appears, the callback never
        // runs and the server row keeps the name given at registration.
        submit()
        assertEquals("رمز عبور فعلی صحیح نیست", ShadowToast.getTextOfLatestToast())
        assertNull(updated)
        assertEquals("مریم احمدی", SupabaseStandIn.rows("profiles").single()["full_name"]!!.jsonPrimitive.content)

        current.value = "secret123"
        // With the right current password, a single submit updates the server row, the Room row,
        // the session's name flow and the Room password hash.
        submit()
        assertEquals("مریم رضایی", updated!!.fullName)
        val row = SupabaseStandIn.rows("profiles").single()
        assertEquals("مریم رضایی", row["full_name"]!!.jsonPrimitive.content)
        assertEquals("09350000000", row["phone"]!!.jsonPrimitive.content)
        assertEquals("09350000000", userDao.getUserByEmail("edit@vakil.ir")!!.phoneNumber)
        assertEquals("مریم رضایی", sessions.fullNameFlow.first())
        assertTrue(SecurityUtils.verifyPassword("newSecret456", userDao.getUserByEmail("edit@vakil.ir")!!.passwordHash))
        // The server now takes the new password only.
        assertTrue(repo.login("edit@vakil.ir", "newSecret456") is AuthResult.Success)
        assertTrue(repo.login("edit@vakil.ir", "secret123") is AuthResult.Error)
    }

    @Test
    fun signOutClearsTheSessionAndCaches() = runBlocking {
        val vm = AuthViewModel(app)
        register(vm, "out@vakil.ir")
        // A non-null access token proves there is a live session before logout.
        val token = SupabaseClient.client.auth.currentAccessTokenOrNull()
        assertNotNull(token)

        vm.logout()
        // logout finishes on the view model's scope, so the test polls isLoggedInFlow until it
        // turns false instead of reading it once.
        awaitRead({ sessions.isLoggedInFlow.first() }) { !it }
        assertNull(SupabaseClient.client.auth.currentSessionOrNull())
        assertNull(sessions.getCachedUser())
        assertNull(sessions.getCachedSupabaseUserId())
        val stored = app.getSharedPreferences("supabase_session", 0)
        // Both stored session keys must be removed as well as the in-memory session; otherwise
        // restoredPair could rebuild the account on the next start.
        assertFalse(stored.contains("current_session") || stored.contains("backup_session"))
        assertNull(restoredPair(UserSessionManager(app), userDao, app))
    }

    @Test
    fun theDevicesOldPasswordHashGivesWayToTheOneTheServerTakes() = runBlocking {
        // A row left from an earlier account with this email: registering again replaces its hash.
        userDao.insertUser(User(fullName = "قدیمی", phoneNumber = "", email = "again@vakil.ir", passwordHash = SecurityUtils.hashPassword("old-pass")))
        val user = register(AuthViewModel(app), "again@vakil.ir")
        // Registering with an email that already has a Room row rewrote that row's hash to the new
        // password.
        assertTrue(SecurityUtils.verifyPassword("secret123", userDao.getUserByEmail("again@vakil.ir")!!.passwordHash))

        // The password changed on the server since this device last signed in.
        userDao.updateUser(user.id, user.fullName, user.phoneNumber, SecurityUtils.hashPassword("old-pass"))
        sessions.clearSession()
        // Login succeeds on the server's answer even though Room's hash belongs to "old-pass", and
        // the cached hash is then rewritten to match the password the server accepted.
        assertTrue(AuthRepository(app, userDao, sessions).login("again@vakil.ir", "secret123") is AuthResult.Success)
        val cached = userDao.getUserByEmail("again@vakil.ir")!!.passwordHash
        assertTrue(SecurityUtils.verifyPassword("secret123", cached))
        assertFalse(SecurityUtils.verifyPassword("old-pass", cached))
    }

    @Test
    fun aSecondAccountDoesNotReadTheFirstAccountsPersonalisation() = runBlocking {
        register(AuthViewModel(app), "first@vakil.ir")
        // The nickname is set while the first account is signed in; after the second registration
        // the nickname reads empty, so the second account does not see it.
        UserProfileManager(app).nickname = "وکیل مریم"
        register(AuthViewModel(app), "second@vakil.ir")
        assertEquals("", UserProfileManager(app).nickname)
    }
}
