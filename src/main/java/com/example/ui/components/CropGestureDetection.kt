/*
 * Turns pinch and drag gestures into zoom and pan for a crop view, writing both into caller-owned
 * state.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectCropGestures(
    cropBoxPx: Float,
    scale: MutableState<Float>,
    panOffset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
        // The pan limit grows with zoom: a 400 px box at scale 2 allows an offset of up to 600 px
        // either way on each axis.
        val maxPan = cropBoxPx * 0.75f * scale.value
        val newX = (panOffset.value.x + pan.x).coerceIn(-maxPan, maxPan)
        val newY = (panOffset.value.y + pan.y).coerceIn(-maxPan, maxPan)
        panOffset.value = Offset(newX, newY)
    }
}
