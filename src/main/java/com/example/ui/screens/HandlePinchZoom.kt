/*
 * Applies pinch and pan gestures to shared zoom and offset states, keeping the scale between 1 and
 * 4 and resetting the offset once zoom is back at 1.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handlePinchZoom(
    scale: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>
) {
    detectTransformGestures { _, pan, gestureZoom, _ ->
        val newScale = (scale.value * gestureZoom).coerceIn(1f, 4f)
        scale.value = newScale
        if (newScale > 1f) {
            offsetX.value += pan.x
            offsetY.value += pan.y
        } else {
            offsetX.value = 0f
            offsetY.value = 0f
        }
    }
}
