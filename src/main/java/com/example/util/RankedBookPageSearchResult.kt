/*
 * Pairs a book page search result with its score, matched keywords and snippet.
 */
package com.example.util

import com.example.data.BookPageSearchResult

data class RankedBookPageSearchResult(
    val result: BookPageSearchResult,
    val score: Int,
    val matchedKeywords: List<String>,
    val snippet: String
)
