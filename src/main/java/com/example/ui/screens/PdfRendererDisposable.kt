/*
 * On disposal, detaches the PDF renderer from shared state and hands it to PdfReaderHelper to be
 * closed.
 */
package com.example.ui.screens

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.util.PdfReaderHelper

class PdfRendererDisposable(
    private val pdfRenderer: MutableState<PdfRenderer?>
) : DisposableEffectResult {
    override fun dispose() {
        val rendererToClose = pdfRenderer.value
        // Clearing the state first means code reading it sees null rather than a renderer that is
        // being closed.
        pdfRenderer.value = null
        PdfReaderHelper.safelyCloseRenderer(rendererToClose)
    }
}
