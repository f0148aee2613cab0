/*
 * Imports a picked PDF by setting the busy flag and a status text, resolving the file's display
 * name, and passing the URI to PdfProcessor.importPdf with a fixed category text; its callback
 * then overwrites importStatus with each status it reports.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.util.PdfProcessor
import kotlinx.coroutines.delay

internal suspend fun importPickedPdf(
    context: Context,
    uri: Uri,
    isImporting: MutableState<Boolean>,
    importStatus: MutableState<String>
) {
    isImporting.value = true
    importStatus.value =
        "\u062f\u0631 \u062d\u0627\u0644 \u067e\u0631\u062f\u0627\u0632\u0634 \u0648 \u0646\u0645\u0627\u06cc\u0647\u200c\u0633\u0627\u0632\u06cc \u0633\u0646\u062f PDF \u0628\u0631\u0627\u06cc \u062c\u0633\u062a\u062c\u0648\u06cc \u067e\u06cc\u0634\u0631\u0641\u062a\u0647..."
    val displayName = PdfProcessor.resolveDisplayName(context, uri)
    PdfProcessor.importPdf(
        context,
        uri,
        displayName,
        "\u0627\u0633\u0646\u0627\u062f \u0634\u062e\u0635\u06cc \u0648\u06a9\u06cc\u0644"
    ) { status ->
        importStatus.value = status
    }
    // Keeps isImporting true for 1200 ms after importPdf returns; because delay is cancellable,
    // cancellation here skips the reset below.
    delay(1200L)
    isImporting.value = false
}
