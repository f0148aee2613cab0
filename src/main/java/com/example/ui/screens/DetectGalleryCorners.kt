/*
 * Gallery counterpart with the same body: corner detection runs on Dispatchers.Default, so the
 * calling coroutine suspends rather than blocks.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import com.example.util.DocumentEdgeDetector
import com.example.util.DocumentQuadCorners
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun detectGalleryCorners(bitmap: Bitmap): DocumentQuadCorners {
    return withContext(Dispatchers.Default) { DocumentEdgeDetector.detectDocumentCorners(bitmap) }
}
