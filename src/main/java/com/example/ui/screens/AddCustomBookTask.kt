/*
 * Marks the caller's busy flag, sets a status text, stores a user-entered text book through
 * PdfProcessor, shows a short toast, then clears the flag, with each step done in that order.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.util.PdfProcessor

internal suspend fun addCustomBook(
    context: Context,
    title: String,
    category: String,
    description: String,
    content: String,
    isImporting: MutableState<Boolean>,
    importStatus: MutableState<String>
) {
    isImporting.value = true
    importStatus.value =
        "\u062f\u0631 \u062d\u0627\u0644 \u062b\u0628\u062a \u0648 \u0646\u0645\u0627\u06cc\u0647\u200c\u0633\u0627\u0632\u06cc \u06a9\u062a\u0627\u0628 \u062f\u0631 \u06a9\u062a\u0627\u0628\u062e\u0627\u0646\u0647..."
    PdfProcessor.addCustomTextBook(context, title, category, description, content)
    Toast.makeText(
        context,
        "\u06a9\u062a\u0627\u0628 \u062c\u062f\u06cc\u062f \u0628\u0627 \u0642\u0627\u0628\u0644\u06cc\u062a \u062c\u0633\u062a\u062c\u0648\u06cc \u0645\u062a\u0646\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f",
        Toast.LENGTH_SHORT
    ).show()
    // Reached only after the store call and the toast return normally, so the busy state spans the
    // whole save.
    isImporting.value = false
}
