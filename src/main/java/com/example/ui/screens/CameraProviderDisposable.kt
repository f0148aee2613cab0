/*
 * Releases the camera when a composable effect is disposed, except in preview mode, and ignores
 * any failure while doing so.
 */
package com.example.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult

import com.google.common.util.concurrent.ListenableFuture

internal class CameraProviderDisposable(
    private val isPreview: Boolean,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>?
) : DisposableEffectResult {
    override fun dispose() {
        if (!isPreview) {
            try {
                // get() blocks until the provider future completes; a null future skips the
                // unbind.
                cameraProviderFuture?.get()?.unbindAll()
            } catch (_: Exception) {
                // Safe lifecycle cleanup
            }
        }
    }
}
