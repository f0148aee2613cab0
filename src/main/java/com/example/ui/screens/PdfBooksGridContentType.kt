/*
 * Maps a grid index to its book, then to that book's content type.
 */
package com.example.ui.screens

import com.example.data.Book

internal class PdfBooksGridContentType(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
