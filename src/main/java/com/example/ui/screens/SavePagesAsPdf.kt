/*
 * Turns each scanned page into its final image and writes all of them to one PDF named from the
 * document name. Each page goes through processAndCropBitmap with its saved filter, rotation,
 * flips and crop corners, then gets a watermark.
 */
package com.example.ui.screens

import android.content.Context
import com.example.model.ScannedDocumentPage

/**
 * This is a suspend function, so it must be called from a coroutine.
 */
suspend fun savePagesAsPdf(
    pagesSnapshot: List<ScannedDocumentPage>,
    context: Context,
    docNameSnapshot: String
) {
    // map keeps list order, so PDF pages follow the snapshot's order, and every processed bitmap
    // is in memory before saving begins.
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
    saveCapturedImagesAsPDF(
        context = context,
        bitmaps = bitmaps,
        namePrefix = docNameSnapshot
    )
}
