package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.File

/**
 * Writes one PDF page per bitmap, in order, to the app's Documents folder (595 pt wide, the A4
 * width, each page as tall as its image's proportion), then OCRs the pages into the scan archive.
 * Returns the PDF file. Written with pdfbox-android, which the app already uses for reading PDFs.
 */
suspend fun saveCapturedImagesAsPDF(
    context: Context,
    bitmaps: List<Bitmap>,
    namePrefix: String
): File {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: File(context.filesDir, "scans")
    dir.mkdirs()
    val file = File(dir, "${safeFileName(namePrefix)}_${System.currentTimeMillis()}.pdf")
    PDFBoxResourceLoader.init(context)
    PDDocument().use { document ->
        bitmaps.forEach { bitmap ->
            val pageWidth = 595f
            val pageHeight = pageWidth * bitmap.height / bitmap.width.coerceAtLeast(1)
            val page = PDPage(PDRectangle(pageWidth, pageHeight))
            document.addPage(page)
            val image = JPEGFactory.createFromImage(document, bitmap, 0.9f)
            PDPageContentStream(document, page).use { it.drawImage(image, 0f, 0f, pageWidth, pageHeight) }
        }
        document.save(file)
    }
    archiveScannedDocument(context, bitmaps, namePrefix, file)
    return file
}
