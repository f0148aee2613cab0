/*
 * Saves one law search as a Room cache row and then persists the hot query caches to DataStore. A
 * Room failure is only logged, so the DataStore write still runs. With a null DAO, only that write
 * happens.
 */
package com.example.data

import android.content.Context
import android.util.Log

import com.example.util.LegalSearchMatchMode

/**
 * Caches law search results into Room and persists the hot query caches to DataStore.
 */
suspend fun LegalSearchCacheManager.cacheLawSearchResultsAsync(
    lawDao: LawDao?,
    cacheKey: String,
    trimmed: String,
    normQuery: String,
    matchMode: LegalSearchMatchMode,
    selectedCategory: String,
    selectedLaw: String,
    onlyFavorites: Boolean,
    topIds: List<Long>,
    snapshots: List<LawArticle>,
    results: List<LawArticle>,
    newHitCount: Int,
    now: Long,
    context: Context?
) {
    if (lawDao != null) {
        try {
            // Result ids are stored comma-joined, so 3, 7 and 12 become "3,7,12". resultCount is
            // the size of results, not of topIds or snapshots, so the three can differ.
            val entity = LegalSearchCacheEntity(
                cacheKey = cacheKey,
                rawQuery = trimmed,
                normalizedQuery = normQuery,
                matchMode = matchMode.name,
                selectedCategory = selectedCategory,
                selectedLaw = selectedLaw,
                onlyFavorites = onlyFavorites,
                resultIdsCsv = topIds.joinToString(","),
                resultSnapshotsJson = serializeArticlesSnapshot(snapshots),
                resultCount = results.size,
                hitCount = newHitCount,
                lastAccessedAt = now
            )
            lawDao.upsertSearchCacheEntry(entity)
            // Prune, retaining up to 250 entries
            lawDao.pruneSearchCacheEntries(250)
        } catch (e: Exception) {
            Log.w("LegalSearchCacheMgr", "Failed to save search cache to Room", e)
        }
    }
    // The passed context's application context comes first, then the manager's appContext; if both
    // are null, nothing is persisted.
    val ctx = context?.applicationContext ?: appContext
    ctx?.let { persistHotCachesToDataStore(it) }
}
