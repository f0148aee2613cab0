/*
 * Row shape of the joined page searches, carrying book details alongside each page.
 */
package com.example.data

data class BookPageSearchResult(
    val bookId: Long,
    val bookTitle: String,
    val bookFilePath: String?,
    val isAsset: Boolean,
    val pageNumber: Int,
    val content: String
)
