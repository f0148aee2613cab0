/*
 * Describes one cached legal search in the "legal_search_cache" table, holding the query, its
 * filters and the results.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "legal_search_cache")
data class LegalSearchCacheEntity(
    @PrimaryKey
    val cacheKey: String,
    val rawQuery: String,
    val normalizedQuery: String,
    val matchMode: String,
    val selectedCategory: String,
    val selectedLaw: String,
    val onlyFavorites: Boolean,
    val resultIdsCsv: String,
    val resultSnapshotsJson: String,
    val resultCount: Int,
    val hitCount: Int = 1,
    val lastAccessedAt: Long = System.currentTimeMillis()
)
