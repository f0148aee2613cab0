package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Environment
import java.io.File

/**
 * Writes one PDF page per bitmap, in order, to the app's Documents folder (595 pt wide, the A4
 * width, each page as tall as its image's proportion), then OCRs the pages into the scan archive.
 * Returns the PDF file.
 */
suspend fun saveCapturedImagesAsPDF(
    context: Context,
    bitmaps: List<Bitmap>,
    namePrefix: String
): File {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: File(context.filesDir, "scans")
    dir.mkdirs()
    val file = File(dir, "${safeFileName(namePrefix)}_${System.currentTimeMillis()}.pdf")
    val document = PdfDocument()
    try {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        bitmaps.forEachIndexed { index, bitmap ->
            val pageWidth = 595
            val pageHeight = (pageWidth.toLong() * bitmap.height / bitmap.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            val page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create())
            page.canvas.drawBitmap(bitmap, null, RectF(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat()), paint)
            document.finishPage(page)
        }
        file.outputStream().use { document.writeTo(it) }
    } finally {
        document.close()
    }
    archiveScannedDocument(context, bitmaps, namePrefix, file)
    return file
}
