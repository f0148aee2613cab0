/*
 * Turns pinch and pan gestures into a zoom scale held between 1 and 4 and a pan offset clamped to
 * half the extra width and height that the zoom adds.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectPdfGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
        // Example: width 1000 at scale 2 gives maxX 500, so x stays within -500..500; at scale 1
        // both limits are zero and the offset is forced to zero.
        val maxX = size.width * (scale.floatValue - 1) / 2
        val maxY = size.height * (scale.floatValue - 1) / 2
        offset.value = Offset(
            x = (offset.value.x + pan.x * scale.floatValue).coerceIn(-maxX, maxX),
            y = (offset.value.y + pan.y * scale.floatValue).coerceIn(-maxY, maxY)
        )
    }
}
