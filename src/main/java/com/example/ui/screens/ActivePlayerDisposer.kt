/*
 * Stops and releases the held player on dispose, then clears the shared state.
 */
package com.example.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ActivePlayerDisposer(
    private val activePlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Separate tries let release still run if stop throws.
        try { activePlayer.value?.stop() } catch (e: Exception) {}
        try { activePlayer.value?.release() } catch (e: Exception) {}
        activePlayer.value = null
    }
}
