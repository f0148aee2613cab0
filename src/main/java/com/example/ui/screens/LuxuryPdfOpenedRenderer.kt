/*
 * Opens a PdfRenderer for a book, using the asset loader when book.isAsset is true and the file
 * loader otherwise, and returns the helper's result unchanged, possibly null.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.pdf.PdfRenderer
import com.example.data.Book
import com.example.util.PdfReaderHelper

internal suspend fun openedRenderer(
    book: Book,
    context: Context,
    filePath: String
): PdfRenderer? {
    return if (book.isAsset) {
        PdfReaderHelper.getPdfRendererFromAsset(context, filePath)
    } else {
        PdfReaderHelper.getPdfRendererFromFile(filePath)
    }
}
