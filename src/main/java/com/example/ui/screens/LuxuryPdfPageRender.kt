/*
 * Renders the current page of an open PdfRenderer to a bitmap through the helper's cache and
 * publishes it into Compose state; failures are logged and leave the previous bitmap in place.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.Book
import com.example.util.PdfReaderHelper
import java.util.concurrent.CancellationException

private const val luxuryPdfPageRenderFallbackWidthPx = 1080

internal suspend fun renderPage(
    maxWidthPx: Int,
    book: Book,
    renderer: PdfRenderer,
    currentPageIndex: MutableIntState,
    currentPageBitmap: MutableState<Bitmap?>
) {
    try {
        // A width of 0 or less becomes 1080 px.
        val safeTargetWidth = if (maxWidthPx > 0) maxWidthPx else luxuryPdfPageRenderFallbackWidthPx
        // Combines id and path so cached bitmaps stay per book; for example, id 7 with a null path
        // gives "7_".
        val cacheKey = "${book.id}_${book.filePath.orEmpty()}"
        val bitmap = PdfReaderHelper.renderPageToBitmapCached(
            cachePrefix = cacheKey,
            pdfRenderer = renderer,
            pageIndex = currentPageIndex.intValue,
            width = safeTargetWidth
        )
        // A null result keeps the bitmap already shown rather than clearing it.
        if (bitmap != null) {
            currentPageBitmap.value = bitmap
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
        throw e
    } catch (e: Exception) {
        Log.e("LuxuryPdfReader", "Error rendering page", e)
    }
}
