/*
 * Renders the current page of an open PDF renderer to a bitmap on the IO dispatcher and publishes
 * it on the main thread, but only if the page index has not changed in the meantime. It returns
 * early when there is no renderer or the index is out of range, and prints other failures.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.data.Book
import com.example.util.PdfReaderHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renderCurrentPdfPage(
    pdfRenderer: MutableState<PdfRenderer?>,
    currentPageIndex: MutableIntState,
    maxWidthPx: Int,
    book: Book?,
    currentPageBitmap: MutableState<Bitmap?>
) {
    val currentRenderer = pdfRenderer.value ?: return
    val pageCount = currentRenderer.pageCount
    // With 5 pages, indexes 0 to 4 render, while 5 or -1 return without touching the bitmap.
    if (currentPageIndex.intValue !in 0 until pageCount) return
    withContext(Dispatchers.IO) {
        try {
            val idx = currentPageIndex.intValue
            // The book title, or "book" when no book is given, becomes the cache prefix for this
            // page.
            val optimizedBitmap = PdfReaderHelper.renderPageToBitmapCached(
                cachePrefix = book?.title ?: "book",
                pdfRenderer = currentRenderer,
                pageIndex = idx,
                width = maxWidthPx
            )
            withContext(Dispatchers.Main) {
                // Drop the result if the page changed while rendering
                if (currentPageIndex.intValue == idx) {
                    currentPageBitmap.value = optimizedBitmap
                }
            }
        } catch (e: Exception) {
            // Rethrowing cancellation lets the coroutine stop normally instead of the catch block
            // swallowing it.
            if (e is kotlinx.coroutines.CancellationException) throw e
            e.printStackTrace()
        }
    }
}
