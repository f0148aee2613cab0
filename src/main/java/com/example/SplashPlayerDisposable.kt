/*
 * On dispose, releases the splash MediaPlayer through releasePlayerSafely together with its
 * Surface state, then clears the player reference so the released player is not reused.
 */
package com.example

import android.media.MediaPlayer
import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SplashPlayerDisposable(
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val surfaceRef: MutableState<Surface?>
) : DisposableEffectResult {
    override fun dispose() {
        val player = mediaPlayerRef.value
        releasePlayerSafely(surfaceRef, player)
        mediaPlayerRef.value = null
    }
}
