package com.example.data

import android.content.Context

/**
 * Clears the Room search cache and persists the hot query caches to DataStore.
 */
suspend fun LegalSearchCacheManager.onArticleUpdated(lawDao: LawDao?, context: Context?) {
    // Room errors are ignored so the hot caches are still persisted below.
    try {
        lawDao?.clearSearchCacheEntries()
    } catch (e: Exception) {}
    val ctx = context?.applicationContext ?: appContext
    if (ctx != null) {
        persistHotCachesToDataStore(ctx)
    }
}
