/*
 * Holds the four corners of a detected document in frame-relative coordinates, plus the
 * paper-detected flag and confidence.
 */
package com.example.util

import androidx.compose.ui.geometry.Offset

data class DocumentQuadCorners(
    val topLeft: Offset,
    val topRight: Offset,
    val bottomLeft: Offset,
    val bottomRight: Offset,
    val isPaperDetected: Boolean,
    val confidence: Float
) {
    /**
     * True only when every corner lies within tolerance of its frame corner. For example, topRight
     * at (0.99, 0.01) passes the default 0.015.
     */
    fun isFullFrame(tolerance: Float = 0.015f): Boolean {
        return topLeft.x <= tolerance && topLeft.y <= tolerance &&
               topRight.x >= 1.0f - tolerance && topRight.y <= tolerance &&
               bottomLeft.x <= tolerance && bottomLeft.y >= 1.0f - tolerance &&
               bottomRight.x >= 1.0f - tolerance && bottomRight.y >= 1.0f - tolerance
    }
}
