/*
 * Removes a shared-preferences change listener when its disposable effect leaves composition, so
 * the listener stops getting updates.
 */
package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class UserProfilePrefsDisposable(
    private val userProfilePrefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        // Only the same listener instance that was registered gets removed.
        userProfilePrefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
