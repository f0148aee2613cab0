package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

/**
 * Suspending wrapper around decodeSampledBitmapAndFixOrientation; call it from a coroutine.
 */
suspend fun decodeBitmapFromUri(context: Context, sourceUri: Uri): Bitmap {
    return decodeSampledBitmapAndFixOrientation(context, sourceUri)
}
