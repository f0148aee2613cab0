/*
 * Holds one OCR pass's recognized text, confidence, success flag and preprocessed image.
 */
package com.example.util

import android.graphics.Bitmap

data class OcrExtractionResult(
    val text: String,
    val confidence: Float,
    val isSuccess: Boolean,
    val preprocessedBitmap: Bitmap? = null
)
