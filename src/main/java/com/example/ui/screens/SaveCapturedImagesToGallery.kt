package com.example.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

/** A file name made from the user's document name: path and reserved characters become '_'. */
internal fun safeFileName(namePrefix: String): String =
    namePrefix.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").ifBlank { "scan" }

/**
 * Inserts each bitmap as a JPEG into the shared Pictures collection, named after namePrefix and
 * its page number. Returns how many images were stored.
 */
fun saveCapturedImagesToGallery(
    context: Context,
    bitmaps: List<Bitmap>,
    namePrefix: String
): Int {
    val resolver = context.contentResolver
    val baseName = safeFileName(namePrefix)
    val stamp = System.currentTimeMillis()
    var saved = 0
    bitmaps.forEachIndexed { index, bitmap ->
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${baseName}_${stamp}_${index + 1}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore insert failed")
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            ?: throw IOException("MediaStore stream failed")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        saved++
    }
    return saved
}
