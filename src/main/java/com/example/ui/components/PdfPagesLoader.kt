/*
 * Renders up to the first 80 pages of a PDF file into bitmaps for display, reporting progress and
 * failure through Compose state owned by the caller. It checks that the file exists and is valid,
 * then opens it read-only and draws each page at a fixed width. The page list is published only
 * after every page renders; on any caught failure the list is left unchanged and a Persian error
 * message is set instead. Loading is cleared on each normal return.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.util.PdfReaderHelper
import java.io.File

internal fun loadPdfPages(
    pdfFile: File,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    pageBitmaps: MutableState<List<ImageBitmap>>
) {
    if (!pdfFile.exists()) {
        errorMessage.value = "فایل PDF در حافظه یافت نشد"
        isLoading.value = false
        return
    }

    if (!PdfReaderHelper.isValidPdfFile(pdfFile)) {
        errorMessage.value = "فایل انتخاب\u200cشده یک سند PDF معتبر یا کامل نیست"
        isLoading.value = false
        return
    }

    val fileDescriptor = try {
        ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (e: Exception) {
        errorMessage.value = "خطا در باز کردن فایل PDF: ${e.localizedMessage ?: "فرمت نامعتبر"}"
        isLoading.value = false
        return
    } catch (e: Throwable) {
        isLoading.value = false
        throw e
    }

    var renderer: PdfRenderer? = null
    try {
        renderer = PdfRenderer(fileDescriptor)
        val totalPages = renderer.pageCount

        // Returning here still runs the finally block, which clears loading.
        if (totalPages <= 0) {
            errorMessage.value = "این فایل PDF فاقد صفحه قابل نمایش است"
            return
        }

        val renderedPages = mutableListOf<ImageBitmap>()
        // Render at most 80 pages
        val maxPagesToRender = totalPages.coerceAtMost(80)

        for (i in 0 until maxPagesToRender) {
            renderer.openPage(i).use { page ->
                // Scale each page to a fixed width of 1200px, keeping its aspect ratio
                val maxWidth = 1200
                // For example, a 600x900 page gives a ratio of 1.5 and a 1200x1800 bitmap; the
                // width is floored at 1 so the division never divides by zero.
                val ratio = page.height.toFloat() / page.width.coerceAtLeast(1).toFloat()
                val expectedHeight = (maxWidth * ratio).toInt().coerceAtLeast(1)

                val bitmap = Bitmap.createBitmap(maxWidth, expectedHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The white fill goes first so transparent areas of the page show as white.
                canvas.drawColor(android.graphics.Color.WHITE)

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                renderedPages.add(bitmap.asImageBitmap())
            }
        }

        pageBitmaps.value = renderedPages
    } catch (e: Exception) {
        errorMessage.value = "خطا در باز کردن فایل PDF: ${e.localizedMessage ?: "فرمت نامعتبر"}"
    } catch (e: OutOfMemoryError) {
        errorMessage.value = "خطا در باز کردن فایل PDF: ${e.localizedMessage ?: "فرمت نامعتبر"}"
    } finally {
        try { renderer?.close() } catch (_: Exception) {}
        try { fileDescriptor?.close() } catch (_: Exception) {}
        isLoading.value = false
    }
}
