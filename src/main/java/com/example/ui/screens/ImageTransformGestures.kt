/*
 * Handles pinch and drag on an image, writing zoom and pan into three float states the caller owns
 * and reads when drawing.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceIn

internal class ImageTransformGestures(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Zoom is clamped to 1x..5x; panning only applies while zoomed in
        scope.detectTransformGestures { _, pan, zoom, _ ->
            val newScale = (scale.floatValue * zoom).coerceIn(1.0f, 5.0f)
            scale.floatValue = newScale
            // Example: scale 1.2 times zoom 0.5 gives 0.6, clamped to 1.0, so both offsets reset
            // to 0 and the image recentres.
            if (newScale > 1.0f) {
                offsetX.floatValue = offsetX.floatValue + pan.x
                offsetY.floatValue = offsetY.floatValue + pan.y
            } else {
                offsetX.floatValue = 0.0f
                offsetY.floatValue = 0.0f
            }
        }
    }
}
