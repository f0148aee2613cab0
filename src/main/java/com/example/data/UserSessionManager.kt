/*
 * Keeps the signed-in user's session in two stores: a SharedPreferences file for synchronous reads
 * and a DataStore read through flows. Each non-empty string is encrypted with SecurityUtils before
 * it is stored and decrypted when read. saveSession writes SharedPreferences first and then
 * DataStore. The cached getters read only SharedPreferences, while each flow prefers the DataStore
 * value and falls back to the SharedPreferences key when the DataStore key is absent. clearSession
 * signs out and clears related caches before wiping both stores.
 */
package com.example.data

import android.content.Context
import android.webkit.CookieManager

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.example.util.AdliranCredentialManager
import com.example.util.SecurityUtils

import io.github.jan.supabase.auth.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so that every UserSessionManager shares one DataStore named user_session.
 */
private val Context.dataStore by preferencesDataStore(name = "user_session")

class UserSessionManager(private val context: Context) {

    private val fastPrefs = context.getSharedPreferences(FAST_PREFS, Context.MODE_PRIVATE)

    // An empty value is stored unencrypted, so decryptField's empty check hands it back as ""
    // without calling SecurityUtils.
    private fun encryptField(value: String): String {
        return if (value.isEmpty()) value else SecurityUtils.encryptSensitiveData(value)
    }

    // Null and empty both come back as "", so callers test for emptiness rather than null.
    private fun decryptField(stored: String?): String {
        return if (stored.isNullOrEmpty()) "" else SecurityUtils.decryptSensitiveData(stored)
    }

    fun getCachedUser(): User? {
        val isLoggedIn = fastPrefs.getBoolean(FAST_KEY_LOGGED_IN, false)
        if (!isLoggedIn) return null
        val email = decryptField(fastPrefs.getString(FAST_KEY_EMAIL, ""))
        val fullName = decryptField(fastPrefs.getString(FAST_KEY_FULL_NAME, ""))
        val phone = decryptField(fastPrefs.getString(FAST_KEY_PHONE, ""))
        val userId = decryptField(fastPrefs.getString(FAST_KEY_USER_ID, ""))
        // The phone number is not checked here, so a session that holds only a phone number yields
        // null.
        if (email.isEmpty() && fullName.isEmpty() && userId.isEmpty()) return null
        // A user id that is not a whole number, such as one containing letters, becomes id 1. A
        // missing name becomes a fixed default, and passwordHash is always empty.
        return User(
            id = userId.toLongOrNull() ?: 1L,
            fullName = fullName.ifEmpty { "کاربر وکیلینو" },
            phoneNumber = phone,
            email = email,
            passwordHash = ""
        )
    }

    fun getCachedSupabaseUserId(): String? {
        val stored = fastPrefs.getString(FAST_KEY_USER_ID, null)
        val decrypted = decryptField(stored)
        return decrypted.takeIf { it.isNotBlank() }
    }

    // This writes only SharedPreferences, so userIdFlow keeps showing the DataStore user_id
    // whenever that key exists.
    fun cacheSupabaseUserId(userId: String) {
        val normalized = userId.trim()
        if (normalized.isBlank()) return
        // The id is only written while the logged-in flag is set, so this cannot create a partial
        // session before saveSession has run.
        if (!fastPrefs.getBoolean(FAST_KEY_LOGGED_IN, false)) return
        fastPrefs.edit()
            .putString(FAST_KEY_USER_ID, encryptField(normalized))
            .apply()
    }

    fun getCachedProfilePhoto(): String? {
        val stored = fastPrefs.getString(FAST_KEY_PHOTO, null)
        val decrypted = decryptField(stored)
        return if (decrypted.isNotEmpty()) decrypted else null
    }

    // An empty path is stored as empty, so getCachedProfilePhoto then returns null and
    // profilePhotoFlow emits null.
    suspend fun updateProfilePhoto(path: String) {
        val encryptedPath = encryptField(path)
        fastPrefs.edit()
            .putString(FAST_KEY_PHOTO, encryptedPath)
            .commit()
        context.dataStore.edit { preferences ->
            preferences[PROFILE_PHOTO] = encryptedPath
        }
    }

    suspend fun saveSession(
        userId: String,
        fullName: String,
        email: String,
        phoneNumber: String = "",
        profilePhoto: String? = null
    ) {
        val encUserId = encryptField(userId)
        val encFullName = encryptField(fullName)
        val encEmail = encryptField(email)
        val encPhone = encryptField(phoneNumber)
        // A null or blank photo leaves the photo already stored in both stores untouched, rather
        // than erasing it.
        val encPhoto = if (!profilePhoto.isNullOrBlank()) encryptField(profilePhoto) else null

        // SharedPreferences first, written synchronously
        val editor = fastPrefs.edit()
            .putBoolean(FAST_KEY_LOGGED_IN, true)
            .putString(FAST_KEY_USER_ID, encUserId)
            .putString(FAST_KEY_FULL_NAME, encFullName)
            .putString(FAST_KEY_EMAIL, encEmail)
            .putString(FAST_KEY_PHONE, encPhone)
        if (!encPhoto.isNullOrBlank()) editor.putString(FAST_KEY_PHOTO, encPhoto)
        // commit blocks until the file is written, so getCachedUser sees the new values before the
        // DataStore edit finishes.
        editor.commit()

        // Same values into DataStore
        context.dataStore.edit { preferences ->
            preferences[USER_ID] = encUserId
            preferences[FULL_NAME] = encFullName
            preferences[EMAIL] = encEmail
            preferences[PHONE_NUMBER] = encPhone
            preferences[LOGIN_STATUS] = true
            if (!encPhoto.isNullOrBlank()) preferences[PROFILE_PHOTO] = encPhoto
        }
    }

    suspend fun clearSession() {
        // Sign out from Supabase
        runCatching { SupabaseClient.client.auth.signOut() }

        // Clear Android-level session keys
        AndroidSessionManager.clearAllSessions(context)

        // Clear pending WordPress payment order
        runCatching { VakilinoWordpressPaymentService.getInstance(context).clearPendingOrder() }

        // Clear saved Adliran credentials
        runCatching { AdliranCredentialManager(context).clearCredentials() }

        // Clear subscription cache
        runCatching { SubscriptionManager.getInstance(context).clearCache(immediate = true) }

        // Remove all WebView cookies
        runCatching {
            // Cookie removal runs asynchronously with a null callback, and flush then persists the
            // cookie store.
            CookieManager.getInstance().apply {
                removeAllCookies(null)
                flush()
            }
        }

        // Both local stores are wiped last. After this, every flow finds no DataStore key and no
        // SharedPreferences key, so isLoggedInFlow emits false.
        fastPrefs.edit().clear().commit()

        context.dataStore.edit { it.clear() }
    }

    // A flow re-emits only when DataStore changes. A value that exists only in SharedPreferences
    // is picked up when DataStore lacks the key, and only on the flow's next emission.
    val userIdFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        val stored = preferences[USER_ID] ?: fastPrefs.getString(FAST_KEY_USER_ID, null)
        decryptField(stored).takeIf { it.isNotEmpty() }
    }

    val fullNameFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        val stored = preferences[FULL_NAME] ?: fastPrefs.getString(FAST_KEY_FULL_NAME, null)
        decryptField(stored).takeIf { it.isNotEmpty() }
    }

    val emailFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        val stored = preferences[EMAIL] ?: fastPrefs.getString(FAST_KEY_EMAIL, null)
        decryptField(stored).takeIf { it.isNotEmpty() }
    }

    val phoneNumberFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        val stored = preferences[PHONE_NUMBER] ?: fastPrefs.getString(FAST_KEY_PHONE, null)
        // Unlike the other flows, an empty stored phone emits "" here. It emits null only when
        // neither store has the key.
        stored?.let { decryptField(it) }
    }

    val isLoggedInFlow: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[LOGIN_STATUS] ?: fastPrefs.getBoolean(FAST_KEY_LOGGED_IN, false)
    }

    val profilePhotoFlow: Flow<String?> = context.dataStore.data.map { preferences ->
        val stored = preferences[PROFILE_PHOTO] ?: fastPrefs.getString(FAST_KEY_PHOTO, null)
        decryptField(stored).takeIf { it.isNotEmpty() }
    }

    // Each session field has a SharedPreferences key name and a separate DataStore key.
    companion object {
        private const val FAST_PREFS = "vakilino_auth_session_fast"
        private const val FAST_KEY_USER_ID = "fast_user_id"
        private const val FAST_KEY_FULL_NAME = "fast_full_name"
        private const val FAST_KEY_EMAIL = "fast_email"
        private const val FAST_KEY_PHONE = "fast_phone"
        private const val FAST_KEY_PHOTO = "fast_profile_photo"
        private const val FAST_KEY_LOGGED_IN = "fast_is_logged_in"

        private val USER_ID = stringPreferencesKey("user_id")
        private val FULL_NAME = stringPreferencesKey("full_name")
        private val EMAIL = stringPreferencesKey("email")
        private val PHONE_NUMBER = stringPreferencesKey("phone_number")
        private val LOGIN_STATUS = booleanPreferencesKey("login_status")
        private val PROFILE_PHOTO = stringPreferencesKey("profile_photo")
    }
}
