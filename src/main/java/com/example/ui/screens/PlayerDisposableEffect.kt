/*
 * Compose effect result that releases whatever MediaPlayer the shared state holds when the effect
 * leaves composition; a null state does nothing.
 */
package com.example.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposableEffect(private val playerDelegate: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        playerDelegate.value?.release()
    }
}
