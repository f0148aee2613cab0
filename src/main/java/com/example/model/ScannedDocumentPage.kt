/*
 * Holds one scanned page's bitmap with its editable filter, rotation, flip, crop-corner and
 * edge-detection settings, each seeded from a constructor value into Compose snapshot state so
 * composables reading it recompose on change.
 */
package com.example.model

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import java.util.UUID

/**
 * The id defaults to a fresh random UUID string per page; originalBitmap is read-only, so edits
 * live beside it rather than in it.
 */
class ScannedDocumentPage(
    val id: String = UUID.randomUUID().toString(),
    val originalBitmap: Bitmap,
    filter: ScannerFilter = ScannerFilter.ORIGINAL,
    rotation: Float = 0f,
    isFlippedHorizontal: Boolean = false,
    isFlippedVertical: Boolean = false,
    topLeft: Offset = Offset(0.06f, 0.08f),
    topRight: Offset = Offset(0.94f, 0.08f),
    bottomLeft: Offset = Offset(0.06f, 0.92f),
    bottomRight: Offset = Offset(0.94f, 0.92f),
    isCropApplied: Boolean = false,
    isAutoEdgeDetected: Boolean = false,
    edgeConfidence: Float = 0f
) {
    var filter by mutableStateOf(filter)
    /**
     * Float state avoids boxing each rotation and confidence value.
     */
    var rotation by mutableFloatStateOf(rotation)
    var isFlippedHorizontal by mutableStateOf(isFlippedHorizontal)
    var isFlippedVertical by mutableStateOf(isFlippedVertical)
    /**
     * Each corner is its own state, so dragging one writes only that corner.
     */
    var topLeft by mutableStateOf(topLeft)
    var topRight by mutableStateOf(topRight)
    var bottomLeft by mutableStateOf(bottomLeft)
    var bottomRight by mutableStateOf(bottomRight)
    var isCropApplied by mutableStateOf(isCropApplied)
    var isAutoEdgeDetected by mutableStateOf(isAutoEdgeDetected)
    var edgeConfidence by mutableFloatStateOf(edgeConfidence)
}
