/*
 * Decodes a content URI into a bitmap and closes the stream; returns null when the stream can't be
 * opened or decoding fails.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

suspend fun decodeGalleryBitmap(
    context: Context,
    uri: Uri
): Bitmap? {
    return context.contentResolver.openInputStream(uri)?.use { inputStream: java.io.InputStream ->
        android.graphics.BitmapFactory.decodeStream(inputStream)
    }
}
