/*
 * Drives splash video playback from a TextureView's surface lifecycle. Playback starts when the
 * surface appears, the transform is rescaled on size changes, and the player is released when the
 * surface goes away. The player and Surface live in shared MutableState, so this listener and the
 * disposable release the same objects.
 */
package com.example

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState

internal class SplashTextureListener(
    private val view: TextureView,
    private val context: Context,
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val surfaceRef: MutableState<Surface?>,
    private val onTimeout: () -> Unit,
    private val isVideoCompleted: MutableState<Boolean>
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // No player exists yet, so the video size is unknown and a 720x1280 frame is assumed.
        updateTextureMatrix(view, width, height, 720, 1280)
        startPlaybackOnSurface(
            context,
            mediaPlayerRef,
            surfaceRef,
            view,
            onTimeout,
            isVideoCompleted,
            surface,
            width,
            height,
            false
        )
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // The sizes read 0 until the player knows them, so the 720x1280 defaults apply.
        val vw = mediaPlayerRef.value?.videoWidth?.takeIf { it > 0 } ?: 720
        val vh = mediaPlayerRef.value?.videoHeight?.takeIf { it > 0 } ?: 1280
        updateTextureMatrix(view, width, height, vw, vh)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val player = mediaPlayerRef.value
        releasePlayerSafely(surfaceRef, player)
        mediaPlayerRef.value = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
