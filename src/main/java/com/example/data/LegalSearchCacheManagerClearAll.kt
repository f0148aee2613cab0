/*
 * Empties the Room search cache and the whole legal search DataStore, swallowing each step's
 * exceptions so one failure doesn't skip the other.
 */
package com.example.data

import android.content.Context

import androidx.datastore.preferences.core.edit

/**
 * Clears the Room and DataStore search caches.
 */
suspend fun LegalSearchCacheManager.clearAll(lawDao: LawDao?, context: Context?) {
    try {
        lawDao?.clearSearchCacheEntries()
    } catch (e: Exception) {}
    val ctx = context?.applicationContext ?: appContext
    if (ctx != null) {
        try {
            ctx.legalSearchDataStore.edit { it.clear() }
        } catch (e: Exception) {}
    }
}
