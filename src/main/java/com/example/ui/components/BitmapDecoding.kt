package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspending wrapper around decodeSampledBitmapAndFixOrientation; call it from a coroutine.
 */
suspend fun decodeBitmapFromUri(context: Context, sourceUri: Uri): Bitmap {
    return decodeSampledBitmapAndFixOrientation(context, sourceUri)
}

private const val MAX_DECODE_DIMENSION = 2048

/**
 * Decodes the image at [uri] sampled down by powers of two until its longer side is at most
 * 2048 px, then turns it upright as its EXIF orientation says. Throws IOException when the image
 * cannot be read.
 */
suspend fun decodeSampledBitmapAndFixOrientation(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val input = resolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
    input.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_DIMENSION) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: throw IOException("Cannot decode $uri")
    val rotation = try {
        resolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    } catch (_: Exception) {
        0
    }
    if (rotation == 0) decoded
    else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
}
