/*
 * Sets the chosen filter on the current page and, when the shared flag is on, on every page in the
 * list.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.model.ScannedDocumentPage
import com.example.model.ScannerFilter

internal class ApplyFilterAction(
    private val currentPage: ScannedDocumentPage?,
    private val filter: ScannerFilter,
    private val pages: List<ScannedDocumentPage>,
    private val applyFilterToAllPages: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null current page is skipped, but the all-pages loop still runs when the flag is set.
        currentPage?.filter = filter
        if (applyFilterToAllPages.value) {
            pages.forEach { it.filter = filter }
        }
    }
}
