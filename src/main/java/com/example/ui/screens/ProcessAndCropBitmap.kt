/*
 * Produces the final bitmap for an edited scan. It can first apply a perspective crop, and then it
 * makes a single draw onto a fresh white canvas that applies the flip, the rotation and the
 * filter's colour matrix together.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import com.example.model.ScannerFilter
import com.example.util.DocumentEdgeDetector
import kotlin.math.roundToInt

/**
 * Crops (perspective-corrected, corners normalized to the unrotated source) when isCropApplied,
 * then draws the result through the filter's colour matrix, rotated by `rotation` degrees and
 * flipped. Always returns a new bitmap; the source is left unchanged.
 */
fun processAndCropBitmap(
    source: Bitmap,
    filter: ScannerFilter,
    rotation: Float,
    isFlippedHorizontal: Boolean,
    isFlippedVertical: Boolean,
    topLeft: Offset,
    topRight: Offset,
    bottomLeft: Offset,
    bottomRight: Offset,
    isCropApplied: Boolean
): Bitmap {
    val cropped = if (isCropApplied) {
        DocumentEdgeDetector.cropAndPerspectiveTransform(source, topLeft, topRight, bottomLeft, bottomRight)
    } else {
        source
    }
    // Because postScale comes before postRotate, each pixel is mirrored first and then rotated,
    // both about the origin. The image can therefore land at negative coordinates.
    val matrix = Matrix().apply {
        postScale(if (isFlippedHorizontal) -1f else 1f, if (isFlippedVertical) -1f else 1f)
        postRotate(rotation)
    }
    val bounds = RectF(0f, 0f, cropped.width.toFloat(), cropped.height.toFloat())
    // The mapped rect is the axis-aligned box around the transformed image, and translating by its
    // top-left corner brings the image back to the origin. Example: a 100x50 bitmap rotated 90
    // degrees maps to x -50..0 and y 0..100, so the output is 50x100 and the translation is +50 in
    // x.
    matrix.mapRect(bounds)
    matrix.postTranslate(-bounds.left, -bounds.top)
    val output = Bitmap.createBitmap(
        bounds.width().roundToInt().coerceAtLeast(1),
        bounds.height().roundToInt().coerceAtLeast(1),
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(output)
    // Where an angle that is not a right angle leaves the corners of the bounding box uncovered,
    // this white shows through.
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix(filter.getColorMatrix()))
    }
    canvas.drawBitmap(cropped, matrix, paint)
    // Only the intermediate crop is freed; the caller's source bitmap is never recycled here.
    if (cropped !== source) cropped.recycle()
    return output
}
