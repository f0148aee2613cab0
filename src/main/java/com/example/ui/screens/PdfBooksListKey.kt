/*
 * Maps a list index to its ranked result and returns the key the given lambda derives from it.
 */
package com.example.ui.screens

import com.example.util.RankedBookPageSearchResult

internal class PdfBooksListKey(
    private val key: (RankedBookPageSearchResult) -> Any,
    private val items: List<RankedBookPageSearchResult>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
