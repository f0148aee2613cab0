/*
 * Counts a law search cache hit in two places: the DAO's counter for the given key, and a
 * DataStore running total with a last-update time. Each step catches its own exceptions, so a DAO
 * failure does not stop the DataStore update.
 */
@file:JvmName("LegalSearchCacheManagerKt")

package com.example.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

internal val Context.legalSearchDataStore by preferencesDataStore(name = "legal_library_search_cache_datastore")

internal suspend fun recordLawSearchCacheHit(lawDao: LawDao?, cacheKey: String, nowMillis: Long, context: Context?) {
    try {
        lawDao?.incrementSearchCacheHit(cacheKey, nowMillis)
    } catch (_: Exception) {}
    try {
        // Falls back to the manager's stored context when none is given
        val appContext = context?.applicationContext ?: LegalSearchCacheManager.appContext
        appContext?.legalSearchDataStore?.edit { prefs ->
            prefs[LegalSearchCacheManager.KEY_TOTAL_CACHE_HITS] = (prefs[LegalSearchCacheManager.KEY_TOTAL_CACHE_HITS] ?: 0) + 1
            prefs[LegalSearchCacheManager.KEY_LAST_CACHE_UPDATED_AT] = nowMillis
        }
    } catch (_: Exception) {}
}
