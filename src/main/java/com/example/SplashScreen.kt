/*
 * Plays an intro video full screen and reports its end to the caller. A TextureView's listener
 * starts a MediaPlayer on the view's surface texture. The shared isVideoCompleted flag keeps the
 * completion, error and start-timeout paths from calling the callback twice. A dispose effect is
 * handed the player and surface holders. The video is centre-cropped through the view's transform
 * matrix once its size is known.
 */
package com.example

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.SlateDark
import kotlinx.coroutines.delay
import kotlin.math.max

private const val TAG = "SplashScreen"

/** A surface that never shows up (no hardware rendering) counts as a failed start after this long. */
private const val SPLASH_START_TIMEOUT_MS = 4_000L

/**
 * Plays R.raw.intro_video full screen on a TextureView and calls [onTimeout] once, when the video
 * ends or fails to play.
 */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Passed as objects so the texture listener and the dispose effect can read and write them
    // outside composition.
    val mediaPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val surfaceRef = remember { mutableStateOf<Surface?>(null) }
    val isVideoCompleted = remember { mutableStateOf(false) }
    // Lets the long-lived listener and the timeout effect call the latest onTimeout, not the one
    // captured at first composition.
    val currentOnTimeout by rememberUpdatedState(onTimeout)

    DisposableEffect(Unit) { SplashPlayerDisposable(mediaPlayerRef, surfaceRef) }

    LaunchedEffect(Unit) {
        // Fires once, 4 s after first composition. If no player was ever stored and nothing has
        // finished, the splash ends anyway. A stored player stuck in preparing does not trigger
        // this.
        delay(SPLASH_START_TIMEOUT_MS)
        if (mediaPlayerRef.value == null && !isVideoCompleted.value) {
            Log.w(TAG, "Intro video did not start; leaving the splash")
            isVideoCompleted.value = true
            currentOnTimeout()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SlateDark)
            .testTag("splash_screen")
    ) {
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = SplashTextureListener(
                        this, ctx, mediaPlayerRef, surfaceRef, { currentOnTimeout() }, isVideoCompleted
                    )
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}

internal fun releasePlayerSafely(surfaceRef: MutableState<Surface?>, player: MediaPlayer?) {
    if (player != null) {
        // Listeners are cleared first so a late completion or error can't call finish. Each step
        // is wrapped so one failure doesn't skip the rest, and the surface holder is nulled even
        // if release threw.
        player.setOnCompletionListener(null)
        player.setOnErrorListener(null)
        // stop() throws in the idle/error states; release() is valid in any state.
        runCatching { if (player.isPlaying) player.stop() }
        runCatching { player.release() }
    }
    surfaceRef.value?.let { runCatching { it.release() } }
    surfaceRef.value = null
}

/** Centre-crops a video of videoWidth x videoHeight into the view, keeping its aspect ratio. */
internal fun updateTextureMatrix(view: TextureView, viewWidth: Int, viewHeight: Int, videoWidth: Int, videoHeight: Int) {
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return
    // Example: a 1080x1920 view and a 1920x1080 video give scale = max(0.5625, 1.778) = 1.778. The
    // matrix then scales x by 1920*1.778/1080 ≈ 3.16 and y by 1 around the centre, so the sides
    // are cropped.
    val scale = max(viewWidth.toFloat() / videoWidth, viewHeight.toFloat() / videoHeight)
    val matrix = Matrix().apply {
        setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f)
    }
    view.setTransform(matrix)
}

internal fun startPlaybackOnSurface(
    context: Context,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    surfaceRef: MutableState<Surface?>,
    view: TextureView,
    onTimeout: () -> Unit,
    isVideoCompleted: MutableState<Boolean>,
    surfaceTexture: SurfaceTexture,
    width: Int,
    height: Int,
    looping: Boolean
) {
    // The single exit for completion, error and setup failure; once the flag is set, any further
    // call does nothing.
    val finish = {
        if (!isVideoCompleted.value) {
            isVideoCompleted.value = true
            onTimeout()
        }
    }
    // Any earlier player and surface are released first, so a new surface texture never leaves an
    // old player running.
    releasePlayerSafely(surfaceRef, mediaPlayerRef.value)
    mediaPlayerRef.value = null
    try {
        val surface = Surface(surfaceTexture)
        surfaceRef.value = surface
        val player = MediaPlayer()
        // Stored before setup, so the start timeout counts this as a started player even while it
        // prepares.
        mediaPlayerRef.value = player
        context.resources.openRawResourceFd(R.raw.intro_video).use { afd ->
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        }
        player.setSurface(surface)
        player.isLooping = looping
        // Uses the view size captured when playback started; a later resize does not reach this
        // listener.
        player.setOnVideoSizeChangedListener { _, videoWidth, videoHeight ->
            updateTextureMatrix(view, width, height, videoWidth, videoHeight)
        }
        // prepareAsync returns at once; playback starts here, in the prepared callback.
        player.setOnPreparedListener { it.start() }
        player.setOnCompletionListener { finish() }
        player.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "Intro video error $what/$extra")
            finish()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        player.prepareAsync()
    } catch (e: Exception) {
        // Any exception during setup, such as a resource that won't open, ends the splash rather
        // than leaving it blank.
        Log.w(TAG, "Intro video could not start", e)
        finish()
    }
}
