/*
 * Keeps four AI personalization text fields (nickname, occupation, a free-text about-you and
 * custom instructions) encrypted in a private SharedPreferences file, and mirrors them to the
 * Supabase user's metadata. Each field is written under a shared base key and also under a
 * per-account key built from the current email. That email comes from the cached session first and
 * the Supabase auth user second. The save-and-sync and clear-and-sync methods change local storage
 * before any network call, so a failed cloud call still leaves the local change in place.
 * syncFromAccountIfAvailable pulls non-empty cloud values down and overwrites the local copies,
 * and getSystemPromptExtra turns the stored fields into a labelled text block.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.util.SecurityUtils
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class UserProfileManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("user_personalization_prefs", Context.MODE_PRIVATE)
    private val sessionManager = UserSessionManager(context)
    
    companion object {
        private const val TAG = "UserProfileManager"
        private const val KEY_NICKNAME = "key_nickname"
        private const val KEY_OCCUPATION = "key_occupation"
        private const val KEY_MORE_ABOUT_YOU = "key_more_about_you"
        private const val KEY_CUSTOM_INSTRUCTIONS = "key_custom_instructions"
    }

    /**
     * A cached user with a null email falls through to the Supabase user, so the result is null
     * only when neither source has an email.
     */
    fun getCurrentEmail(): String? {
        val cached = sessionManager.getCachedUser()
        if (cached != null && cached.email != null) return cached.email
        val supabaseUser = SupabaseClient.client.auth.currentUserOrNull()
        if (supabaseUser != null) return supabaseUser.email
        return null
    }

    /**
     * A cached session user counts as logged in even when Supabase has no current user.
     */
    fun isUserLoggedIn(): Boolean {
        val cached = sessionManager.getCachedUser()
        if (cached != null) return true
        val supabaseUser = SupabaseClient.client.auth.currentUserOrNull()
        return supabaseUser != null
    }

    // Per-account key: base key suffixed with the sanitized current email, or the base key when no email is known
    private fun getEmailKey(baseKey: String): String {
        val email = getCurrentEmail()
        if (email.isNullOrBlank()) return baseKey
        val cleanEmail = email.trim().lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
        return "${baseKey}_$cleanEmail"
    }

    private fun encryptVal(v: String): String {
        // An empty string is stored as "" without encryption, which lets decryptVal skip it again
        // on the way out.
        if (v.isEmpty()) return ""
        return SecurityUtils.encryptSensitiveData(v)
    }

    private fun decryptVal(v: String?): String {
        // A missing key (null) and a stored "" both read back as "".
        if (v.isNullOrEmpty()) return ""
        return SecurityUtils.decryptSensitiveData(v)
    }

    var nickname: String
    get() {
        // The per-account value wins. The shared base key, which holds the last value any account
        // saved, is read only when no email is known.
        val emailKey = getEmailKey(KEY_NICKNAME)
        // With a null default, a missing per-account key reads as "". With a known email, that ""
        // is returned as it is.
        val enc = prefs.getString(emailKey, null)
        val dec = decryptVal(enc)
        if (dec.isNotBlank() || emailKey != KEY_NICKNAME) return dec
        
        val fallbackEnc = prefs.getString(KEY_NICKNAME, "")
        return decryptVal(fallbackEnc)
    }
    set(value) {
        val enc = encryptVal(value)
        // The base key is always written, and the per-account key only when an email is known. A
        // single apply commits both writes together, asynchronously.
        val editor = prefs.edit().putString(KEY_NICKNAME, enc)
        val emailKey = getEmailKey(KEY_NICKNAME)
        if (emailKey != KEY_NICKNAME) {
            editor.putString(emailKey, enc)
        }
        editor.apply()
    }

    /**
     * Uses the same per-account-first read and dual-key write as nickname.
     */
    var occupation: String
    get() {
        val emailKey = getEmailKey(KEY_OCCUPATION)
        val enc = prefs.getString(emailKey, null)
        val dec = decryptVal(enc)
        if (dec.isNotBlank() || emailKey != KEY_OCCUPATION) return dec
        
        val fallbackEnc = prefs.getString(KEY_OCCUPATION, "")
        return decryptVal(fallbackEnc)
    }
    set(value) {
        val enc = encryptVal(value)
        val editor = prefs.edit().putString(KEY_OCCUPATION, enc)
        val emailKey = getEmailKey(KEY_OCCUPATION)
        if (emailKey != KEY_OCCUPATION) {
            editor.putString(emailKey, enc)
        }
        editor.apply()
    }

    /**
     * Uses the same per-account-first read and dual-key write as nickname.
     */
    var moreAboutYou: String
    get() {
        val emailKey = getEmailKey(KEY_MORE_ABOUT_YOU)
        val enc = prefs.getString(emailKey, null)
        val dec = decryptVal(enc)
        if (dec.isNotBlank() || emailKey != KEY_MORE_ABOUT_YOU) return dec
        
        val fallbackEnc = prefs.getString(KEY_MORE_ABOUT_YOU, "")
        return decryptVal(fallbackEnc)
    }
    set(value) {
        val enc = encryptVal(value)
        val editor = prefs.edit().putString(KEY_MORE_ABOUT_YOU, enc)
        val emailKey = getEmailKey(KEY_MORE_ABOUT_YOU)
        if (emailKey != KEY_MORE_ABOUT_YOU) {
            editor.putString(emailKey, enc)
        }
        editor.apply()
    }

    /**
     * Uses the same per-account-first read and dual-key write as nickname.
     */
    var customInstructions: String
    get() {
        val emailKey = getEmailKey(KEY_CUSTOM_INSTRUCTIONS)
        val enc = prefs.getString(emailKey, null)
        val dec = decryptVal(enc)
        if (dec.isNotBlank() || emailKey != KEY_CUSTOM_INSTRUCTIONS) return dec
        
        val fallbackEnc = prefs.getString(KEY_CUSTOM_INSTRUCTIONS, "")
        return decryptVal(fallbackEnc)
    }
    set(value) {
        val enc = encryptVal(value)
        val editor = prefs.edit().putString(KEY_CUSTOM_INSTRUCTIONS, enc)
        val emailKey = getEmailKey(KEY_CUSTOM_INSTRUCTIONS)
        if (emailKey != KEY_CUSTOM_INSTRUCTIONS) {
            editor.putString(emailKey, enc)
        }
        editor.apply()
    }

    fun clearAll() {
        // Keys are resolved from the current email, so only this account's per-account values and
        // the shared base values are removed. Other accounts' per-account keys stay. With no
        // email, each per-account key equals its base key, and removing it twice is harmless.
        val nicknameEmailKey = getEmailKey(KEY_NICKNAME)
        val occupationEmailKey = getEmailKey(KEY_OCCUPATION)
        val moreEmailKey = getEmailKey(KEY_MORE_ABOUT_YOU)
        val customEmailKey = getEmailKey(KEY_CUSTOM_INSTRUCTIONS)

        prefs.edit()
            .remove(KEY_NICKNAME)
            .remove(KEY_OCCUPATION)
            .remove(KEY_MORE_ABOUT_YOU)
            .remove(KEY_CUSTOM_INSTRUCTIONS)
            .remove(nicknameEmailKey)
            .remove(occupationEmailKey)
            .remove(moreEmailKey)
            .remove(customEmailKey)
            .apply()
    }

    /**
     * Writes under the email passed in rather than the current one, so values land under the right
     * account even if the session cache is not yet filled. A blank email writes the base keys
     * only.
     */
    fun savePersonalizationForUser(
        email: String,
        nickname: String,
        occupation: String,
        moreAboutYou: String,
        customInstructions: String
    ) {
        val encNickname = encryptVal(nickname)
        val encOccupation = encryptVal(occupation)
        val encMore = encryptVal(moreAboutYou)
        val encCustom = encryptVal(customInstructions)

        val editor = prefs.edit()
        editor.putString(KEY_NICKNAME, encNickname)
        editor.putString(KEY_OCCUPATION, encOccupation)
        editor.putString(KEY_MORE_ABOUT_YOU, encMore)
        editor.putString(KEY_CUSTOM_INSTRUCTIONS, encCustom)

        if (email.isNotBlank()) {
            val cleanEmail = email.trim().lowercase().replace(Regex("[^a-zA-Z0-9]"), "_")
            editor.putString("${KEY_NICKNAME}_$cleanEmail", encNickname)
            editor.putString("${KEY_OCCUPATION}_$cleanEmail", encOccupation)
            editor.putString("${KEY_MORE_ABOUT_YOU}_$cleanEmail", encMore)
            editor.putString("${KEY_CUSTOM_INSTRUCTIONS}_$cleanEmail", encCustom)
        }
        editor.apply()
    }

    suspend fun saveAndSyncToAccount(
        nickname: String,
        occupation: String,
        moreAboutYou: String,
        customInstructions: String
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Local writes happen before the network call, so the values stay saved even when the sync
        // fails.
        this@UserProfileManager.nickname = nickname
        this@UserProfileManager.occupation = occupation
        this@UserProfileManager.moreAboutYou = moreAboutYou
        this@UserProfileManager.customInstructions = customInstructions

        try {
            val user = SupabaseClient.client.auth.currentUserOrNull()
            // Result.success(false) means the values were saved locally with no cloud copy.
            // Result.success(true) means updateUser returned. Result.failure carries the thrown
            // exception.
            if (user == null) {
                Log.d(TAG, "User not logged in to Supabase; saved locally only")
                return@withContext Result.success(false)
            }

            SupabaseClient.client.auth.updateUser {
                data = buildJsonObject {
                    // These metadata key names must match the ones that extractMeta reads in
                    // syncFromAccountIfAvailable.
                    put("ai_nickname", nickname)
                    put("ai_occupation", occupation)
                    put("ai_more_about_you", moreAboutYou)
                    put("ai_custom_instructions", customInstructions)
                }
            }
            Log.d(TAG, "Synced AI personalization to Supabase cloud account successfully")
            Result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing AI personalization to Supabase", e)
            Result.failure(e)
        }
    }

    /**
     * Returns false both when no Supabase user exists and when the update throws. In both cases
     * local data is already cleared.
     */
    suspend fun clearAllAndSync(): Boolean = withContext(Dispatchers.IO) {
        clearAll()
        try {
            val user = SupabaseClient.client.auth.currentUserOrNull() ?: return@withContext false
            SupabaseClient.client.auth.updateUser {
                data = buildJsonObject {
                    // Writing empty strings makes every cloud field blank, so the all-blank check
                    // in syncFromAccountIfAvailable returns early and does not restore the cleared
                    // values.
                    put("ai_nickname", "")
                    put("ai_occupation", "")
                    put("ai_more_about_you", "")
                    put("ai_custom_instructions", "")
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing AI personalization from Supabase", e)
            false
        }
    }

    private fun extractMeta(metadata: JsonObject, key: String): String {
        // A missing key yields "". jsonPrimitive throws for arrays and objects, and the caller's
        // catch turns that into a false result.
        val el = metadata[key] ?: return ""
        val primitive = if (el is JsonPrimitive) el else el.jsonPrimitive
        return primitive.content
    }

    /**
     * Returns true only when at least one cloud field is non-blank and the values were stored. It
     * returns false when there is no user, no metadata, nothing to pull, or an error.
     */
    suspend fun syncFromAccountIfAvailable(onSynced: ((String, String, String, String) -> Unit)? = null): Boolean = withContext(Dispatchers.IO) {
        try {
            val user = SupabaseClient.client.auth.currentUserOrNull() ?: return@withContext false
            val metadata = user.userMetadata ?: return@withContext false

            val cloudNickname = extractMeta(metadata, "ai_nickname")
            val cloudOccupation = extractMeta(metadata, "ai_occupation")
            val cloudMoreAboutYou = extractMeta(metadata, "ai_more_about_you")
            val cloudCustomInstructions = extractMeta(metadata, "ai_custom_instructions")

            // An account with no stored personalization leaves the local values untouched instead
            // of overwriting them with blanks.
            if (cloudNickname.isBlank() && cloudOccupation.isBlank() && cloudMoreAboutYou.isBlank() && cloudCustomInstructions.isBlank()) {
                return@withContext false
            }

            // Falls back to the cached session email, then to "", which stores the values under
            // the base keys only.
            val email = user.email ?: sessionManager.getCachedUser()?.email ?: ""
            savePersonalizationForUser(email, cloudNickname, cloudOccupation, cloudMoreAboutYou, cloudCustomInstructions)

            // The callback runs on the main dispatcher after the local save. It receives the cloud
            // values in the order nickname, occupation, moreAboutYou, customInstructions.
            withContext(Dispatchers.Main) {
                onSynced?.invoke(cloudNickname, cloudOccupation, cloudMoreAboutYou, cloudCustomInstructions)
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sync AI personalization from account", e)
            false
        }
    }

    fun getSystemPromptExtra(): String {
        // Reading through the getters gives the current account's values, or the base values when
        // no email is known.
        val nickname = this@UserProfileManager.nickname
        val occupation = this@UserProfileManager.occupation
        val moreAboutYou = this@UserProfileManager.moreAboutYou
        val customInstructions = this@UserProfileManager.customInstructions

        if (nickname.isBlank() && occupation.isBlank() && moreAboutYou.isBlank() && customInstructions.isBlank()) {
            return ""
        }

        val sb = StringBuilder()
        // The leading blank lines let the block be appended straight after existing text.
        sb.append("\n\nاطلاعات شخصی کاربر برای شخصی‌سازی پاسخ‌ها (این اطلاعات را در پاسخ تکرار نکن مگر اینکه مستقیماً سوال شود):\n")
        
        // Each non-blank field adds a label line and then its value line. Example: with only
        // nickname "Sam" set, the result is the header followed by the nickname label line and
        // "Sam\n".
        if (nickname.isNotBlank()) {
            sb.append("نام یا لقب:\n").append(nickname).append("\n")
        }
        if (occupation.isNotBlank()) {
            sb.append("شغل:\n").append(occupation).append("\n")
        }
        if (moreAboutYou.isNotBlank()) {
            sb.append("درباره کاربر:\n").append(moreAboutYou).append("\n")
        }
        if (customInstructions.isNotBlank()) {
            sb.append("دستورالعمل‌های سفارشی:\n").append(customInstructions).append("\n")
        }

        return sb.toString()
    }
}
