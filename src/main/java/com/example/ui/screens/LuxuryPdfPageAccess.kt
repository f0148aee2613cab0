/*
 * Records a view of the current page by building a page search-result record from the book and
 * current page and passing it to the offline cache manager.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.example.data.Book
import com.example.data.BookPageSearchResult
import com.example.data.LegalDocumentOfflineCacheManager

internal suspend fun recordPageAccess(
    context: Context,
    book: Book,
    currentPageTextContent: String,
    currentPageIndex: MutableIntState
) {
    // The page number is read from the state when this runs, so update currentPageIndex first;
    // incrementAccess and pinOffline are both set to true.
    LegalDocumentOfflineCacheManager.recordBookPageAccess(
        context = context,
        page = BookPageSearchResult(
            bookId = book.id,
            bookTitle = book.title,
            bookFilePath = book.filePath,
            isAsset = book.isAsset,
            pageNumber = currentPageIndex.intValue,
            content = currentPageTextContent
        ),
        incrementAccess = true,
        pinOffline = true
    )
}
