/*
 * Turns a scanned document's page bitmaps into an archive record. Each page is OCRed in order, the
 * page texts become page rows, and the joined text plus the PDF path go into one document row
 * inserted together with its pages.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import com.example.data.AppDatabase
import com.example.data.ScannedDocumentEntity
import com.example.data.ScannedDocumentRepository
import com.example.data.ScannedPageOcrEntity
import com.example.util.OcrHelper
import java.io.File

/**
 * OCRs every saved page and stores the document with its page texts in the scan archive.
 * Returns the new document id.
 */
suspend fun archiveScannedDocument(
    context: Context,
    bitmaps: List<Bitmap>,
    documentName: String,
    pdfFile: File
): Long {
    // Pages are OCRed one after another with 1-based page numbers, and the same numbers are stored
    // on each page row.
    val pages = bitmaps.mapIndexed { index, bitmap ->
        val result = OcrHelper.extractTextWithPreprocessing(context, bitmap, index + 1)
        ScannedPageOcrEntity(
            documentId = 0,
            pageNumber = index + 1,
            extractedText = result.text,
            confidence = result.confidence
        )
    }
    val repository = ScannedDocumentRepository(AppDatabase.getDatabase(context).scannedDocumentDao())
    // The full text is the page texts separated by blank lines and trimmed. The returned id is
    // whatever insertDocumentWithPages returns.
    return repository.insertDocumentWithPages(
        ScannedDocumentEntity(
            documentName = documentName,
            pageCount = bitmaps.size,
            fullExtractedText = pages.joinToString("\n\n") { it.extractedText }.trim(),
            pdfPath = pdfFile.absolutePath
        ),
        pages
    )
}
