/*
 * Immutable record of a search query with its counts and last access.
 */
package com.example.data

data class PopularLegalSearchItem(
    val cacheKey: String,
    val rawQuery: String,
    val normalizedQuery: String,
    val resultCount: Int,
    val hitCount: Int,
    val lastAccessedAt: Long
)
