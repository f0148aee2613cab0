/*
 * Maps a list index to its ranked search result, then returns the content type the given lambda
 * assigns to it.
 */
package com.example.ui.screens

import com.example.util.RankedBookPageSearchResult

internal class PdfBooksListContentType(
    private val contentType: (RankedBookPageSearchResult) -> Any?,
    private val items: List<RankedBookPageSearchResult>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
