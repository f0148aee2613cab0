package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray

/**
 * Writes the hot law and book query lists and the update time into the preferences.
 */
internal suspend fun MutablePreferences.persistHotCachesPreferences(lawJsonArray: JSONArray, bookJsonArray: JSONArray) {
    // Both lists are stored as JSON strings.
    this[LegalSearchCacheManager.KEY_HOT_LAW_QUERIES_JSON] = lawJsonArray.toString()
    this[LegalSearchCacheManager.KEY_HOT_BOOK_QUERIES_JSON] = bookJsonArray.toString()
    // The time is read at write time rather than passed in, so it marks this edit.
    this[LegalSearchCacheManager.KEY_LAST_CACHE_UPDATED_AT] = System.currentTimeMillis()
}
