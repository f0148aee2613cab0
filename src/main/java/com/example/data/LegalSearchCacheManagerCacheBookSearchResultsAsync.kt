package com.example.data

import android.content.Context

/**
 * Caches book search results by persisting the hot query caches to DataStore.
 */
suspend fun LegalSearchCacheManager.cacheBookSearchResultsAsync(ctx: Context) {
    // Only the hot query caches are written here; no Room entry is stored for book searches.
    persistHotCachesToDataStore(ctx)
}
