/*
 * Feeds pinch and drag gestures into the shared zoom and offset state, keeping the zoom between 1
 * and 3.5 and recentring the content whenever the zoom returns to 1.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomAndPan(
    zoomScale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    detectTransformGestures(
        panZoomLock = false
    ) { _, pan, gestureZoom, _ ->
        val nextScale = (zoomScale.value * gestureZoom).coerceIn(1f, 3.5f)
        zoomScale.value = nextScale
        // Panning only counts while zoomed in; at scale 1 both offsets go back to zero.
        if (nextScale > 1f) {
            offsetX.value += pan.x
            offsetY.value += pan.y
        } else {
            offsetX.value = 0f
            offsetY.value = 0f
        }
    }
}
