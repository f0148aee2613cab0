/*
 * Stops video playback when a Compose effect is disposed, then clears both shared player
 * references.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

class VideoPlayerDisposer(
    private val videoViewRef: MutableState<android.widget.VideoView?>,
    private val mediaPlayerRef: MutableState<android.media.MediaPlayer?>
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // A throwing stopPlayback is ignored so that both references are still cleared.
        try {
            videoViewRef.value?.stopPlayback()
        } catch (_: Exception) {}
        mediaPlayerRef.value = null
        videoViewRef.value = null
    }
}
