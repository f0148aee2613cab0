/*
 * Renders one ranked search hit as a clickable full-width card that opens its book at the matched
 * page, with the card body drawn by pdfBookSearchResultContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.BookPageSearchResult
import com.example.util.RankedBookPageSearchResult

internal class PdfBooksListItem(
    private val items: List<RankedBookPageSearchResult>,
    private val onOpenBook: (Long, Int) -> Unit,
    private val searchQuery: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rankedResult = items[index]
        val pdf = rankedResult.result
        // Remembered on the result and callback, so the lambda is rebuilt only when either
        // changes.
        val openListBookCallback = remember(pdf, onOpenBook) { openListBook(pdf, onOpenBook) }
        // The border is champagne at 55% alpha for non-asset results and metallic gold at 25%
        // alpha for asset results, so user files stand out from bundled ones.
        Surface(
            onClick = openListBookCallback,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = LuxuryCardBg,
            border = BorderStroke(1.dp, if (!pdf.isAsset) LuxuryGoldChampagne.copy(alpha = 0.55f) else LuxuryGoldMetallic.copy(alpha = 0.25f)),
            shadowElevation = 4.dp
        ) {
            pdfBookSearchResultContent(
                rankedResult = rankedResult,
                searchQuery = searchQuery,
                pdf = pdf
            )
        }
    }
}

/**
 * Passes the hit's own page number, so tapping a result jumps to the matched page rather than the
 * start of the book.
 */
internal fun openListBook(pdf: BookPageSearchResult, onOpenBook: (Long, Int) -> Unit): () -> Unit =
    { onOpenBook(pdf.bookId, pdf.pageNumber) }
