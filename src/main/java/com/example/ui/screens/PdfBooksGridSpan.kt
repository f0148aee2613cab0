/*
 * Adapts a per-item span lambda to the (scope, index) form a lazy grid calls, passing the book at
 * that index as Any? with the scope as receiver.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.data.Book

internal class PdfBooksGridSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Book>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(p1, items[index])
    }
}
