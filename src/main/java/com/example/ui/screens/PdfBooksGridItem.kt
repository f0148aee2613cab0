/*
 * Renders one lazy-grid cell as a book card whose click opens the book at that index on page 0.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.Book

internal class PdfBooksGridItem(
    private val items: List<Book>,
    private val onOpenBook: (Long, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val book = items[index]
        
        // Remembered on the callback and book, so recomposition reuses the same lambda unless
        // either changes.
        val openGridBookCallback = remember(onOpenBook, book) { openGridBook(onOpenBook, book) }

        LuxuryBookItemCard(
            book = book,
            onOpenBook = openGridBookCallback
        )
    }
}

/**
 * Always opens at page index 0, whereas list search results open at their matched page.
 */
internal fun openGridBook(onOpenBook: (Long, Int) -> Unit, book: Book): () -> Unit = { onOpenBook(book.id, 0) }
