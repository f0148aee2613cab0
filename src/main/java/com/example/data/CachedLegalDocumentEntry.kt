/*
 * Holds one cached law article or book page in a single shape keyed by a string, and converts it
 * back to either domain object. The id, content and lawOrBookTitle fields feed both conversions;
 * the article fields serve only articles, and the page and file fields serve only book pages.
 */
package com.example.data

import androidx.room.PrimaryKey

data class CachedLegalDocumentEntry(
    @PrimaryKey val key: String,
    val docType: CachedLegalDocType,
    val id: Long,
    val pageNumber: Int = 0,
    val title: String,
    val lawOrBookTitle: String,
    val category: String = "",
    val chapter: String = "",
    val articleNumber: String = "",
    val articleNumberInt: Int = 0,
    val content: String,
    val note: String = "",
    val userNote: String = "",
    val tags: String = "",
    val isFavorite: Boolean = false,
    val isAsset: Boolean = true,
    val filePath: String? = null,
    val accessCount: Int = 1,
    val lastAccessedAt: Long = System.currentTimeMillis(),
    val isPinnedOffline: Boolean = true
) {
    /**
     * lastAccessedAt becomes lastViewedAt, while docType and the page and file fields are left
     * out.
     */
    fun toLawArticle() = LawArticle(
        id = id,
        lawTitle = lawOrBookTitle,
        category = category,
        chapter = chapter,
        articleNumber = articleNumber,
        articleNumberInt = articleNumberInt,
        title = title,
        content = content,
        note = note,
        isFavorite = isFavorite,
        userNote = userNote,
        tags = tags,
        lastViewedAt = lastAccessedAt
    )

    /**
     * A blank lawOrBookTitle falls back to title, so lawOrBookTitle " " with title "X" gives
     * bookTitle "X".
     */
    fun toBookPageSearchResult() = BookPageSearchResult(
        bookId = id,
        bookTitle = lawOrBookTitle.ifBlank { title },
        bookFilePath = filePath,
        isAsset = isAsset,
        pageNumber = pageNumber,
        content = content
    )
}
