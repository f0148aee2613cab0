/*
 * Marks a cached legal item as either a law article or a book page.
 */
package com.example.data

enum class CachedLegalDocType {
    LAW_ARTICLE, BOOK_PAGE
}
