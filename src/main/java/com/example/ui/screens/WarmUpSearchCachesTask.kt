/*
 * Initialises the offline document cache, hydrates the search cache from DataStore and Room, and
 * then, if pages exist, prewarms the index and the offline cache with an empty law list.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.example.data.BookPageSearchResult
import com.example.data.LawDao
import com.example.data.LegalDocumentOfflineCacheManager
import com.example.data.LegalSearchCacheManager
import com.example.util.LegalSearchEngine

@Composable
internal fun rememberWarmUpSearchCaches(
    context: Context,
    lawDao: LawDao,
    allSearchableBookPages: State<List<BookPageSearchResult>>
): Unit = LaunchedEffect(allSearchableBookPages) {
    LegalDocumentOfflineCacheManager.init(context)
    LegalSearchCacheManager.hydrateFromDataStoreAndRoom(context, lawDao)
    // The effect key is the State holder, not its value, so new page lists alone do not re-run
    // this block.
    if (allSearchableBookPages.value.isNotEmpty()) {
        LegalSearchEngine.prewarmIndex(emptyList(), allSearchableBookPages.value)
        LegalDocumentOfflineCacheManager.warmUpFromDatabase(context, emptyList(), allSearchableBookPages.value)
    }
}
