/*
 * Persists the Supabase auth session as an encrypted JSON string in private SharedPreferences,
 * under two keys: current_session and backup_session. Loading prefers the current entry and falls
 * back to the backup. It rewrites both entries when restoring from the backup or when the stored
 * value lacks the ENC_GCM_V1: prefix. deleteSession removes only the current entry, while
 * clearAllSessions removes both.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.util.SecurityUtils
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

class AndroidSessionManager(
    private val contextProvider: () -> Context? = {
        try {
            SupabaseClient.appContext
        } catch (e: Throwable) {
            null
        }
    }
) : SessionManager {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Returns null instead of throwing when no context can be found, so every caller quietly skips
    // storage in that case.
    private fun getPrefs(): SharedPreferences? {
        return try {
            var ctx = contextProvider()
            if (ctx == null) {
                // Fall back to the test application context when no app instance is available
                try {
                    // Reflection avoids a compile-time dependency on the test library; when the
                    // class is absent the lookup throws and ctx stays null.
                    val clazz = Class.forName("androidx.test.core.app.ApplicationProvider")
                    ctx = clazz.getMethod("getApplicationContext").invoke(null) as? Context
                } catch (t: Throwable) {
                    ctx = null
                }
            }
            ctx?.getSharedPreferences("supabase_session", Context.MODE_PRIVATE)
        } catch (e: Throwable) {
            null
        }
    }

    override suspend fun saveSession(session: UserSession) {
        try {
            val jsonStr = json.encodeToString(UserSession.serializer(), session)
            val encrypted = SecurityUtils.encryptSensitiveData(jsonStr)
            // Both keys get the same ciphertext, and commit() writes synchronously before the
            // method returns.
            getPrefs()?.edit()
                ?.putString("current_session", encrypted)
                ?.putString("backup_session", encrypted)
                ?.commit()
            Log.d("AndroidSessionManager", "Supabase session saved securely.")
        } catch (e: Exception) {
            Log.w("AndroidSessionManager", "Failed to save Supabase session: ${e.message}")
        }
    }

    override suspend fun loadSession(): UserSession? {
        val prefs = getPrefs() ?: return null
        val current = prefs.getString("current_session", null)
        // Example: current is null and backup is present, so saved is the backup and current stays
        // null, which triggers the rewrite below. If both keys are null, the method returns null.
        val saved = current ?: prefs.getString("backup_session", null) ?: return null
        return try {
            val decrypted = SecurityUtils.decryptSensitiveData(saved)
            val session = json.decodeFromString(UserSession.serializer(), decrypted)
            // Nothing is rewritten unless decrypting and decoding both succeed; any failure goes
            // to the catch and returns null, leaving storage as it was.
            val reEncrypted = SecurityUtils.encryptSensitiveData(decrypted)
            // Rewrite both entries when restored from backup or stored in an older format
            if (current.isNullOrBlank() || !saved.startsWith("ENC_GCM_V1:")) {
                prefs.edit().putString("current_session", reEncrypted).putString("backup_session", reEncrypted).apply()
            }
            Log.d("AndroidSessionManager", "Supabase session loaded successfully from storage.")
            session
        } catch (e: Exception) {
            Log.w("AndroidSessionManager", "Failed to decode stored Supabase session: ${e.message}")
            null
        }
    }

    override suspend fun deleteSession() {
        try {
            // The backup key is kept, so a later loadSession restores the session from it and
            // rewrites current_session.
            getPrefs()?.edit()?.remove("current_session")?.apply()
            Log.d("AndroidSessionManager", "Supabase current_session cleared (backup preserved for recovery).")
        } catch (e: Exception) {
            Log.w("AndroidSessionManager", "Failed to delete Supabase session: ${e.message}")
        }
    }

    companion object {
        /**
         * Removes both keys, unlike deleteSession. A null context or any thrown error leaves
         * storage unchanged and is not reported.
         */
        fun clearAllSessions(context: android.content.Context?) {
            try {
                context?.getSharedPreferences("supabase_session", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.remove("current_session")
                    ?.remove("backup_session")
                    ?.commit()
            } catch (e: Throwable) {
            }
        }
    }
}
