package com.example.util

import android.content.Context

/**
 * The Adliran portal login (national code and password), kept encrypted through [SecurityUtils] in
 * private preferences. The password is kept only when the user asks to be remembered, which also
 * turns auto-fill on.
 */
class AdliranCredentialManager(context: Context) {

    private val prefs = (context.applicationContext ?: context)
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val nationalCode: String
        get() = read(KEY_NATIONAL_CODE)

    val password: String
        get() = read(KEY_PASSWORD)

    val isAutoFillEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_FILL, false)

    fun saveCredentials(nationalCode: String, password: String, remember: Boolean) {
        val editor = prefs.edit()
            .putString(KEY_NATIONAL_CODE, SecurityUtils.encryptSensitiveData(nationalCode.trim()))
            .putBoolean(KEY_AUTO_FILL, remember)
        if (remember && password.isNotEmpty()) {
            editor.putString(KEY_PASSWORD, SecurityUtils.encryptSensitiveData(password))
        } else {
            editor.remove(KEY_PASSWORD)
        }
        editor.apply()
    }

    fun clearCredentials() {
        prefs.edit().clear().apply()
    }

    private fun read(key: String): String {
        val stored = prefs.getString(key, null)
        if (stored.isNullOrBlank()) return ""
        return runCatching { SecurityUtils.decryptSensitiveData(stored) }.getOrNull().orEmpty()
    }

    private companion object {
        const val PREFS_NAME = "adliran_credentials"
        const val KEY_NATIONAL_CODE = "national_code"
        const val KEY_PASSWORD = "password"
        const val KEY_AUTO_FILL = "auto_fill_enabled"
    }
}
