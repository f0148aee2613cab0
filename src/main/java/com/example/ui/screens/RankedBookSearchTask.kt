/*
 * Reads the current page list, match mode and source filter from their states and passes them with
 * the query to the offline-aware merge-and-search call, returning its ranked results.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.BookPageSearchResult
import com.example.data.LegalDocumentOfflineCacheManager
import com.example.util.BookSourceFilter
import com.example.util.LegalSearchMatchMode
import com.example.util.RankedBookPageSearchResult

internal fun searchRankedBookPages(
    trimmed: String,
    allSearchableBookPages: State<List<BookPageSearchResult>>,
    bookSearchMatchMode: MutableState<LegalSearchMatchMode>,
    bookSourceFilter: MutableState<BookSourceFilter>
): List<RankedBookPageSearchResult> {
    // Each value is read once per call, so later state changes apply only on the next search.
    return LegalDocumentOfflineCacheManager.mergeAndSearchBookPagesOfflineAware(
        allSearchableBookPages.value,
        trimmed,
        bookSearchMatchMode.value,
        bookSourceFilter.value
    )
}
