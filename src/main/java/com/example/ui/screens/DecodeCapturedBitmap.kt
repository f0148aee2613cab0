/*
 * Decodes the image file at the given path into a Bitmap, returning null if it cannot be decoded.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

fun decodeCapturedBitmap(tmpFile: File): Bitmap? {
    return BitmapFactory.decodeFile(tmpFile.absolutePath)
}
