/*
 * Turns each scanned page into its final image and saves them to the gallery under the document
 * name prefix. Each page goes through processAndCropBitmap with its saved edits, then gets a
 * watermark.
 */
package com.example.ui.screens

import android.content.Context
import com.example.model.ScannedDocumentPage

/**
 * Unlike the PDF export, this is not a suspend function, so all the processing runs on the
 * caller's thread.
 */
fun savePagesToGallery(
    pagesSnapshot: List<ScannedDocumentPage>,
    context: Context,
    docNameSnapshot: String
) {
    // Bitmaps come out in snapshot order, and all of them are held in memory before the save call.
    val bitmaps = pagesSnapshot.map { page ->
        val processed = processAndCropBitmap(
            source = page.originalBitmap,
            filter = page.filter,
            rotation = page.rotation,
            isFlippedHorizontal = page.isFlippedHorizontal,
            isFlippedVertical = page.isFlippedVertical,
            topLeft = page.topLeft,
            topRight = page.topRight,
            bottomLeft = page.bottomLeft,
            bottomRight = page.bottomRight,
            isCropApplied = page.isCropApplied
        )
        addWatermarkToBitmap(context, processed)
    }
    saveCapturedImagesToGallery(
        context = context,
        bitmaps = bitmaps,
        namePrefix = docNameSnapshot
    )
}
