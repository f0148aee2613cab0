/*
 * Decodes the temporary capture file on Dispatchers.IO and hands the result to the callback, which
 * receives a bitmap whether decoding succeeds or not.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.model.ScannedDocumentPage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCapturedBitmap(
    tempFile: File,
    editingPages: SnapshotStateList<ScannedDocumentPage>,
    onCapturedBitmap: (Bitmap) -> Unit
): Unit {
    val realBitmap: Bitmap? = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(tempFile.absolutePath) }
    // On failure the placeholder is built with editingPages.size + 1, so with two pages already
    // listed it receives 3.
    if (realBitmap != null) {
        onCapturedBitmap(realBitmap)
    } else {
        // Decoding failed: fall back to a generated placeholder page
        onCapturedBitmap(createMockLegalDocumentBitmap(editingPages.size + 1))
    }
}
