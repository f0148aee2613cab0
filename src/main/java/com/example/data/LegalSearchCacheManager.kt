/*
 * Caches law-article and book-page search results in memory, keyed by normalized query text plus
 * filter choices, and keeps copies in a Preferences DataStore JSON snapshot and, for law searches
 * only, in Room through LawDao. Callers build a key, check memory, fall back to Room for law
 * searches, and on a miss run the search and pass the results to the cache*Async methods. Those
 * methods update the shared concurrent maps at once and write to Room and DataStore later on a
 * background IO scope. hydrateFromDataStoreAndRoom should run before lookups so that persisted
 * entries are in memory. Most changes to the law map are followed by a rebuild of a StateFlow
 * holding up to 20 popular queries, ranked by hit count and then by recency.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.util.BookSourceFilter
import com.example.util.LegalSearchEngine
import com.example.util.LegalSearchMatchMode
import com.example.util.RankedBookPageSearchResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LegalSearchCacheManager {
    private const val TAG = "LegalSearchCacheMgr"

    /**
     * Caps the in-memory law map in trimHotLawQueries and also the number of law entries written
     * to DataStore.
     */
    private const val MAX_DATASTORE_HOT_QUERIES = 60
    /**
     * Used three ways: as the cap on the book map, as the cap on book entries written to
     * DataStore, and as the number of results kept per book query in cacheBookSearchResultsAsync.
     */
    private const val MAX_DATASTORE_BOOK_QUERIES = 40
    /**
     * Up to this many result IDs are kept per law query, so a live article map can rebuild the
     * ordered result list.
     */
    private const val MAX_CACHED_IDS_PER_QUERY = 200
    /**
     * Full article copies kept per query in memory and in Room. DataStore keeps only the first 15
     * of them.
     */
    private const val MAX_SNAPSHOT_ARTICLES_PER_QUERY = 25
    /**
     * Passed to pruneSearchCacheEntries after every Room upsert made in
     * cacheLawSearchResultsAsync.
     */
    private const val MAX_ROOM_CACHED_QUERIES = 250

    /**
     * Holds a JSON array string written by persistHotCachesToDataStore and read back by
     * parseHotLawQueriesJson.
     */
    internal val KEY_HOT_LAW_QUERIES_JSON = stringPreferencesKey("hot_law_queries_v1")
    internal val KEY_HOT_BOOK_QUERIES_JSON = stringPreferencesKey("hot_book_queries_v1")
    /**
     * Rewritten on every persist and removed by clearAll, together with the total-hits key below.
     */
    internal val KEY_LAST_CACHE_UPDATED_AT = longPreferencesKey("last_cache_updated_at")
    internal val KEY_TOTAL_CACHE_HITS = intPreferencesKey("total_cache_hits")

    /**
     * articleIds is the preferred source for rebuilding results from current article data, and
     * snapshotArticles is the fallback. resultCount is the full result size before truncation,
     * which lets lookups tell a real empty result from IDs that no longer resolve. matchMode is
     * stored as the enum name.
     */
    data class HotLawQueryEntry(
        val cacheKey: String,
        val rawQuery: String,
        val normalizedQuery: String,
        val matchMode: String,
        val selectedCategory: String,
        val selectedLaw: String,
        val onlyFavorites: Boolean,
        val articleIds: List<Long>,
        val snapshotArticles: List<LawArticle>,
        val resultCount: Int,
        val hitCount: Int,
        val lastAccessedAt: Long
    )

    /**
     * Book results are stored whole, with no ID indirection, so a lookup returns exactly what was
     * cached.
     */
    data class HotBookQueryEntry(
        val cacheKey: String,
        val rawQuery: String,
        val normalizedQuery: String,
        val matchMode: String,
        val sourceFilter: String,
        val results: List<RankedBookPageSearchResult>,
        val hitCount: Int,
        val lastAccessedAt: Long
    )

    /**
     * Both maps are keyed by cache key and are read and written from callers' threads and from
     * cacheScope coroutines, so they must stay concurrent.
     */
    private val hotLawQueryMap = ConcurrentHashMap<String, HotLawQueryEntry>()
    private val hotBookQueryMap = ConcurrentHashMap<String, HotBookQueryEntry>()
    /**
     * Set by hydrateFromDataStoreAndRoom and used as the default context of the async methods.
     * While it is null, those methods skip the DataStore write.
     */
    @Volatile internal var appContext: Context? = null
    /**
     * Becomes true only after a successful DataStore read, so a read that fails is tried again on
     * the next hydration call.
     */
    @Volatile private var isDataStoreHydrated = false

    /**
     * With SupervisorJob, one failed background write does not cancel the scope for later
     * launches. Dispatchers.IO keeps disk work off the caller's thread.
     */
    private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _popularSearches = MutableStateFlow<List<PopularLegalSearchItem>>(emptyList())
    val popularSearches: StateFlow<List<PopularLegalSearchItem>> = _popularSearches.asStateFlow()

    fun buildLawSearchCacheKey(
        rawQuery: String,
        matchMode: LegalSearchMatchMode,
        selectedCategory: String,
        selectedLaw: String,
        onlyFavorites: Boolean,
        onlyFrequentlyAccessed: Boolean = false
    ): String {
        // Example: rawQuery "  x " with ALL_KEYWORDS, category "C", law "L" and both flags false
        // gives "n|ALL_KEYWORDS|C|L|false|false", where n is the normalized form of "x". Changing
        // the field order or format makes every persisted key miss.
        val normalized = LegalSearchEngine.normalizePersianText(rawQuery.trim())
        return "$normalized|${matchMode.name}|$selectedCategory|$selectedLaw|$onlyFavorites|$onlyFrequentlyAccessed"
    }

    fun buildBookSearchCacheKey(
        rawQuery: String,
        matchMode: LegalSearchMatchMode,
        sourceFilter: BookSourceFilter
    ): String {
        // Same scheme as the law key, but with only mode and source filter, so the two kinds of
        // key have different shapes.
        val normalized = LegalSearchEngine.normalizePersianText(rawQuery.trim())
        return "$normalized|${matchMode.name}|${sourceFilter.name}"
    }

    /**
     * Loads hot caches from Jetpack DataStore and Room into in-memory structures.
     * DataStore is read until it has been loaded once; Room entries are merged on every call.
     */
    suspend fun hydrateFromDataStoreAndRoom(context: Context, lawDao: LawDao?) {
        // Only the application context is kept, so this singleton never holds on to an Activity.
        appContext = context.applicationContext
        if (!isDataStoreHydrated) {
            try {
                // first() takes a single snapshot of the stored preferences instead of collecting
                // updates.
                val storedPrefs = context.applicationContext.legalSearchDataStore.data.first()
                // Parsed entries overwrite any in-memory entry with the same key, so the persisted
                // copy wins on the first successful hydration.
                storedPrefs[KEY_HOT_LAW_QUERIES_JSON]?.let { raw ->
                    parseHotLawQueriesJson(raw).forEach { entry ->
                        hotLawQueryMap[entry.cacheKey] = entry
                    }
                }
                storedPrefs[KEY_HOT_BOOK_QUERIES_JSON]?.let { raw ->
                    parseHotBookQueriesJson(raw).forEach { entry ->
                        hotBookQueryMap[entry.cacheKey] = entry
                    }
                }
                // Both parsers swallow their own errors, so in practice only a failed DataStore
                // read leaves this flag false.
                isDataStoreHydrated = true
            } catch (e: Exception) {
                Log.w(TAG, "DataStore hydration warning", e)
            }
        }

        lawDao?.let { dao ->
            try {
                // Reads at most 80 Room entries, and they are merged on every call, not just the
                // first.
                val roomEntries = dao.getPopularSearchCacheEntries(80)
                roomEntries.forEach { entity ->
                    val existing = hotLawQueryMap[entity.cacheKey]
                    // A Room row replaces the memory entry only when its hit count is strictly
                    // higher. Example: memory 3 and Room 5 means Room wins, while memory 3 and
                    // Room 3 keeps the memory entry.
                    if (existing == null || entity.hitCount > existing.hitCount) {
                        hotLawQueryMap[entity.cacheKey] = entity.toHotLawQueryEntry()
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Room search cache hydration warning", e)
            }
        }

        // Updates the popular list so merged entries show up in it.
        refreshPopularSearchesState()
    }

    fun getHotCachedLawSearchResults(
        cacheKey: String,
        articleByIdMap: Map<Long, LawArticle>
    ): List<LawArticle>? {
        // This lookup does not count a hit. Callers record one separately with
        // recordLawSearchCacheHitAsync.
        val entry = hotLawQueryMap[cacheKey] ?: return null
        // A non-empty live map takes priority, and IDs missing from it (for example deleted
        // articles) are dropped. On this path there is no fallback to snapshots.
        val articles = if (articleByIdMap.isNotEmpty() && entry.articleIds.isNotEmpty()) {
            entry.articleIds.mapNotNull { articleByIdMap[it] }
        } else {
            entry.snapshotArticles
        }
        // Example: resultCount 12 but no IDs resolve returns null, so the caller treats it as a
        // miss and searches again. With resultCount 0, an empty list is returned as a valid cached
        // "no results".
        return if (articles.isEmpty() && entry.resultCount > 0) null else articles
    }

    suspend fun getRoomCachedLawSearchResults(
        cacheKey: String,
        lawDao: LawDao,
        articleByIdMap: Map<Long, LawArticle>
    ): List<LawArticle>? {
        return try {
            // No row means null, which the caller treats as a miss.
            val entity = lawDao.getSearchCacheEntry(cacheKey) ?: return null
            val entry = entity.toHotLawQueryEntry()
            // The Room row is promoted into memory, replacing any current entry, so the next
            // lookup can be served from the hot map.
            hotLawQueryMap[cacheKey] = entry
            val articles = if (articleByIdMap.isNotEmpty() && entry.articleIds.isNotEmpty()) {
                val liveMap = articleByIdMap
                entry.articleIds.mapNotNull { liveMap[it] }
            } else if (entry.articleIds.isNotEmpty()) {
                // Up to 200 IDs may be stored, but only the first 100 are loaded here, so this
                // branch returns at most 100 articles.
                val loaded = lawDao.getArticlesByIds(entry.articleIds.take(100))
                val loadedMap = loaded.associateBy { it.id }
                // If none of the loaded IDs match, the stored snapshots are used instead.
                entry.articleIds.mapNotNull { loadedMap[it] }.ifEmpty { entry.snapshotArticles }
            } else {
                entry.snapshotArticles
            }
            // A hit is recorded only when results are returned. It uses the default appContext for
            // the DataStore write.
            if (articles.isEmpty() && entity.resultCount > 0) null else {
                recordLawSearchCacheHitAsync(cacheKey, lawDao)
                articles
            }
        } catch (e: Exception) {
            Log.w(TAG, "Room search cache lookup failed", e)
            // Any DAO or parsing failure is reported as a cache miss.
            null
        }
    }

    fun cacheLawSearchResultsAsync(
        cacheKey: String,
        rawQuery: String,
        matchMode: LegalSearchMatchMode,
        selectedCategory: String,
        selectedLaw: String,
        onlyFavorites: Boolean,
        results: List<LawArticle>,
        lawDao: LawDao? = null,
        context: Context? = appContext
    ) {
        val safeQuery = rawQuery.trim()
        // Queries shorter than two characters after trimming are never cached.
        if (safeQuery.length < 2) return

        val normalized = LegalSearchEngine.normalizePersianText(safeQuery)
        val now = System.currentTimeMillis()
        val existing = hotLawQueryMap[cacheKey]
        // The hit count carries on from any existing entry. Example: an existing count of 4
        // becomes 5.
        val nextHitCount = (existing?.hitCount ?: 0) + 1
        // Example: 300 results keep 200 IDs and 25 snapshots, and resultCount is recorded as 300.
        val articleIds = results.take(MAX_CACHED_IDS_PER_QUERY).map { it.id }
        val snapshots = results.take(MAX_SNAPSHOT_ARTICLES_PER_QUERY)

        hotLawQueryMap[cacheKey] = HotLawQueryEntry(
            cacheKey = cacheKey,
            rawQuery = safeQuery,
            normalizedQuery = normalized,
            matchMode = matchMode.name,
            selectedCategory = selectedCategory,
            selectedLaw = selectedLaw,
            onlyFavorites = onlyFavorites,
            articleIds = articleIds,
            snapshotArticles = snapshots,
            resultCount = results.size,
            hitCount = nextHitCount,
            lastAccessedAt = now
        )
        // Trimming runs after the insert. A new entry with hit count 1 can be evicted at once if
        // 60 other entries have higher counts.
        trimHotLawQueries()
        refreshPopularSearchesState()

        // Memory is already updated, so callers see the entry before the background writes finish.
        cacheScope.launch {
            lawDao?.let { dao ->
                try {
                    dao.upsertSearchCacheEntry(
                        LegalSearchCacheEntity(
                            cacheKey = cacheKey,
                            rawQuery = safeQuery,
                            normalizedQuery = normalized,
                            matchMode = matchMode.name,
                            selectedCategory = selectedCategory,
                            selectedLaw = selectedLaw,
                            onlyFavorites = onlyFavorites,
                            resultIdsCsv = articleIds.joinToString(","),
                            resultSnapshotsJson = serializeArticlesSnapshot(snapshots),
                            resultCount = results.size,
                            hitCount = nextHitCount,
                            lastAccessedAt = now
                        )
                    )
                    // Pruning follows each upsert, so the Room table is trimmed back to
                    // MAX_ROOM_CACHED_QUERIES.
                    dao.pruneSearchCacheEntries(MAX_ROOM_CACHED_QUERIES)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to persist search cache to Room", e)
                }
            }

            // The DataStore write runs after the Room step in the same coroutine, and it still
            // runs if the Room write failed.
            context?.applicationContext?.let { app ->
                persistHotCachesToDataStore(app)
            }
        }
    }

    fun recordLawSearchCacheHitAsync(
        cacheKey: String,
        lawDao: LawDao? = null,
        context: Context? = appContext
    ) {
        val now = System.currentTimeMillis()
        // The memory count changes only when the key is already in the hot map.
        hotLawQueryMap[cacheKey]?.let { existing ->
            hotLawQueryMap[cacheKey] = existing.copy(
                hitCount = existing.hitCount + 1,
                lastAccessedAt = now
            )
            refreshPopularSearchesState()
        }
        cacheScope.launch {
            lawDao?.let { dao ->
                try {
                    // The Room counter is incremented even when the key is not in memory.
                    dao.incrementSearchCacheHit(cacheKey, now)
                } catch (e: Exception) {
                    Log.w(TAG, "Room cache hit update failed", e)
                }
            }
            context?.applicationContext?.let { app ->
                persistHotCachesToDataStore(app)
            }
        }
    }

    /**
     * Unlike the law lookup, this one counts its own hit. The new count reaches DataStore only on
     * the next persist, which some other call triggers.
     */
    fun getHotCachedBookSearchResults(cacheKey: String): List<RankedBookPageSearchResult>? {
        val entry = hotBookQueryMap[cacheKey] ?: return null
        val now = System.currentTimeMillis()
        hotBookQueryMap[cacheKey] = entry.copy(
            hitCount = entry.hitCount + 1,
            lastAccessedAt = now
        )
        // Returns the results list stored in the entry; the copy above only changes the counters.
        return entry.results
    }

    fun cacheBookSearchResultsAsync(
        cacheKey: String,
        rawQuery: String,
        matchMode: LegalSearchMatchMode,
        sourceFilter: BookSourceFilter,
        results: List<RankedBookPageSearchResult>,
        context: Context? = appContext
    ) {
        val safeQuery = rawQuery.trim()
        // Same two-character minimum as for law queries. Book results are never written to Room.
        if (safeQuery.length < 2) return
        val normalized = LegalSearchEngine.normalizePersianText(safeQuery)
        val now = System.currentTimeMillis()
        val existing = hotBookQueryMap[cacheKey]
        // Results are cut to 40 here, and persistHotCachesToDataStore later writes only 20 of them
        // per entry.
        hotBookQueryMap[cacheKey] = HotBookQueryEntry(
            cacheKey = cacheKey,
            rawQuery = safeQuery,
            normalizedQuery = normalized,
            matchMode = matchMode.name,
            sourceFilter = sourceFilter.name,
            results = results.take(MAX_DATASTORE_BOOK_QUERIES),
            hitCount = (existing?.hitCount ?: 0) + 1,
            lastAccessedAt = now
        )
        // Evicts the lowest-ranked book entries before the map is persisted.
        trimHotBookQueries()
        (context?.applicationContext ?: appContext)?.let { app ->
            cacheScope.launch { persistHotCachesToDataStore(app) }
        }
    }

    /**
     * Pre-populates the cache with common legal queries while only a few hot queries exist.
     */
    suspend fun prewarmPopularLegalQueriesIfNeeded(
        context: Context,
        articles: List<LawArticle>,
        lawDao: LawDao?
    ) {
        // With no articles there is nothing to search, so no seeding happens.
        if (articles.isEmpty()) return
        // Hydrating first makes persisted entries count toward the threshold and keeps seeds from
        // replacing them.
        hydrateFromDataStoreAndRoom(context, lawDao)
        // Seeding is skipped once 8 or more law queries are cached.
        if (hotLawQueryMap.size >= 8) return

        val seeds = listOf(
            "مهریه",
            "چک",
            "طلاق",
            "سرقت",
            "اجاره",
            "خسارت",
            "فسخ",
            "دیه",
            "کلاهبرداری",
            "اعسار"
        )

        // Each seed gets the same key a user search with ALL_KEYWORDS, no favorites filter and the
        // same category and law values would get.
        seeds.forEach { query ->
            val cacheKey = buildLawSearchCacheKey(
                rawQuery = query,
                matchMode = LegalSearchMatchMode.ALL_KEYWORDS,
                selectedCategory = "همه",
                selectedLaw = "همه",
                onlyFavorites = false,
                onlyFrequentlyAccessed = false
            )
            // Seeds that are already cached keep their existing entries and counts.
            if (hotLawQueryMap.containsKey(cacheKey)) return@forEach
            // The search runs in the caller's coroutine over the whole article list given.
            val results = LegalSearchEngine.searchLawArticles(
                articles = articles,
                rawQuery = query,
                matchMode = LegalSearchMatchMode.ALL_KEYWORDS
            )
            // Seeds with no matches are not cached.
            if (results.isEmpty()) return@forEach
            val articleIds = results.take(MAX_CACHED_IDS_PER_QUERY).map { it.id }
            val snapshots = results.take(MAX_SNAPSHOT_ARTICLES_PER_QUERY)
            val normalized = LegalSearchEngine.normalizePersianText(query)
            val now = System.currentTimeMillis()
            // Seeds start at hit count 2, so they rank above entries cached once (count 1) in
            // trimming and in the popular list.
            val entry = HotLawQueryEntry(
                cacheKey = cacheKey,
                rawQuery = query,
                normalizedQuery = normalized,
                matchMode = LegalSearchMatchMode.ALL_KEYWORDS.name,
                selectedCategory = "همه",
                selectedLaw = "همه",
                onlyFavorites = false,
                articleIds = articleIds,
                snapshotArticles = snapshots,
                resultCount = results.size,
                hitCount = 2,
                lastAccessedAt = now
            )
            hotLawQueryMap[cacheKey] = entry
            // The Room write happens inline, and any failure is ignored so the remaining seeds
            // still run.
            try {
                lawDao?.upsertSearchCacheEntry(
                    LegalSearchCacheEntity(
                        cacheKey = cacheKey,
                        rawQuery = query,
                        normalizedQuery = normalized,
                        matchMode = LegalSearchMatchMode.ALL_KEYWORDS.name,
                        selectedCategory = "همه",
                        selectedLaw = "همه",
                        onlyFavorites = false,
                        resultIdsCsv = articleIds.joinToString(","),
                        resultSnapshotsJson = serializeArticlesSnapshot(snapshots),
                        resultCount = results.size,
                        hitCount = 2,
                        lastAccessedAt = now
                    )
                )
            } catch (_: Exception) {
            }
        }
        // Seeding ends with a single popular-list rebuild and a single DataStore write, both in
        // the caller's coroutine.
        refreshPopularSearchesState()
        persistHotCachesToDataStore(context.applicationContext)
    }

    fun onArticleUpdated(
        updatedArticle: LawArticle,
        invalidateAllQueries: Boolean = false,
        lawDao: LawDao? = null,
        context: Context? = appContext
    ) {
        if (invalidateAllQueries) {
            // Full invalidation clears the law entries in memory and in Room. DataStore is then
            // rewritten with an empty law array, and book entries are kept.
            hotLawQueryMap.clear()
            refreshPopularSearchesState()
            cacheScope.launch {
                lawDao?.clearSearchCacheEntries()
                context?.applicationContext?.let { app ->
                    persistHotCachesToDataStore(app)
                }
            }
            return
        }

        // Removing entries during forEach works here because ConcurrentHashMap iteration does not
        // throw on concurrent modification.
        hotLawQueryMap.forEach { (key, entry) ->
            if (entry.onlyFavorites && !updatedArticle.isFavorite) {
                hotLawQueryMap.remove(key)
                return@forEach
            }
            // Only snapshots are patched. ID-based lookups already pick up changes through the
            // caller's live article map.
            val updatedSnapshots = entry.snapshotArticles.map { article ->
                if (article.id == updatedArticle.id) updatedArticle else article
            }
            hotLawQueryMap[key] = entry.copy(snapshotArticles = updatedSnapshots)
        }
        // This path changes memory only, so Room and DataStore keep the old snapshots until they
        // are rewritten.
        refreshPopularSearchesState()
    }

    fun clearAll(context: Context? = appContext, lawDao: LawDao? = null) {
        hotLawQueryMap.clear()
        hotBookQueryMap.clear()
        // The flow is set directly because both maps are now empty.
        _popularSearches.value = emptyList()
        // The persisted data is removed in the background. isDataStoreHydrated stays true, so
        // later hydration calls do not read DataStore again.
        cacheScope.launch {
            lawDao?.clearSearchCacheEntries()
            context?.applicationContext?.let { app ->
                app.legalSearchDataStore.edit { prefs ->
                    prefs.remove(KEY_HOT_LAW_QUERIES_JSON)
                    prefs.remove(KEY_HOT_BOOK_QUERIES_JSON)
                    prefs.remove(KEY_LAST_CACHE_UPDATED_AT)
                    prefs.remove(KEY_TOTAL_CACHE_HITS)
                }
            }
        }
    }

    private fun trimHotLawQueries() {
        // Entries are ranked by hit count and then by most recent access. Everything after the top
        // 60 is removed; for example, 62 entries lose the 2 lowest-ranked.
        if (hotLawQueryMap.size <= MAX_DATASTORE_HOT_QUERIES) return
        val sorted = hotLawQueryMap.values.sortedWith(
            compareByDescending<HotLawQueryEntry> { it.hitCount }
                .thenByDescending { it.lastAccessedAt }
        )
        sorted.drop(MAX_DATASTORE_HOT_QUERIES).map { it.cacheKey }.forEach { hotLawQueryMap.remove(it) }
    }

    private fun trimHotBookQueries() {
        // Same ranking and trimming as for law queries, with a limit of 40.
        if (hotBookQueryMap.size <= MAX_DATASTORE_BOOK_QUERIES) return
        val sorted = hotBookQueryMap.values.sortedWith(
            compareByDescending<HotBookQueryEntry> { it.hitCount }
                .thenByDescending { it.lastAccessedAt }
        )
        sorted.drop(MAX_DATASTORE_BOOK_QUERIES).map { it.cacheKey }.forEach { hotBookQueryMap.remove(it) }
    }

    private fun refreshPopularSearchesState() {
        // Queries that are blank or had no results are left out. After sorting, distinctBy keeps
        // only the highest-ranked entry for each normalized text, so the same text under different
        // filters appears once. The list is then cut to 20.
        _popularSearches.value = hotLawQueryMap.values
            .asSequence()
            .filter { it.rawQuery.isNotBlank() && it.resultCount > 0 }
            .sortedWith(
                compareByDescending<HotLawQueryEntry> { it.hitCount }
                    .thenByDescending { it.lastAccessedAt }
            )
            .distinctBy { it.normalizedQuery }
            .take(20)
            .map { entry ->
                PopularLegalSearchItem(
                    cacheKey = entry.cacheKey,
                    rawQuery = entry.rawQuery,
                    normalizedQuery = entry.normalizedQuery,
                    resultCount = entry.resultCount,
                    hitCount = entry.hitCount,
                    lastAccessedAt = entry.lastAccessedAt
                )
            }
            .toList()
    }

    /**
     * Rebuilds the entire DataStore snapshot from the current maps on every call instead of
     * writing only the changes.
     */
    internal suspend fun persistHotCachesToDataStore(context: Context) {
        try {
            val lawJsonArray = JSONArray()
            hotLawQueryMap.values
                .sortedWith(
                    compareByDescending<HotLawQueryEntry> { it.hitCount }
                        .thenByDescending { it.lastAccessedAt }
                )
                .take(MAX_DATASTORE_HOT_QUERIES)
                .forEach { entry ->
                    lawJsonArray.put(
                        JSONObject().apply {
                            put("cacheKey", entry.cacheKey)
                            put("rawQuery", entry.rawQuery)
                            put("normalizedQuery", entry.normalizedQuery)
                            put("matchMode", entry.matchMode)
                            put("selectedCategory", entry.selectedCategory)
                            put("selectedLaw", entry.selectedLaw)
                            put("onlyFavorites", entry.onlyFavorites)
                            // All stored IDs are written, but only the first 15 snapshots, to keep
                            // the preferences value small.
                            put("idsCsv", entry.articleIds.joinToString(","))
                            put("snapshots", serializeArticlesSnapshot(entry.snapshotArticles.take(15)))
                            put("resultCount", entry.resultCount)
                            put("hitCount", entry.hitCount)
                            put("lastAccessedAt", entry.lastAccessedAt)
                        }
                    )
                }

            val bookJsonArray = JSONArray()
            hotBookQueryMap.values
                .sortedWith(
                    compareByDescending<HotBookQueryEntry> { it.hitCount }
                        .thenByDescending { it.lastAccessedAt }
                )
                .take(MAX_DATASTORE_BOOK_QUERIES)
                .forEach { entry ->
                    val resultsArray = JSONArray()
                    // At most 20 ranked results are written per book query.
                    entry.results.take(20).forEach { ranked ->
                        resultsArray.put(
                            JSONObject().apply {
                                put("bookId", ranked.result.bookId)
                                put("bookTitle", ranked.result.bookTitle)
                                // A null file path is written as an empty string, and the parser
                                // turns a blank path back into null.
                                put("bookFilePath", ranked.result.bookFilePath.orEmpty())
                                put("isAsset", ranked.result.isAsset)
                                put("pageNumber", ranked.result.pageNumber)
                                put("content", ranked.result.content)
                                put("score", ranked.score)
                                put("matchedKeywords", JSONArray(ranked.matchedKeywords))
                                put("snippet", ranked.snippet)
                            }
                        )
                    }
                    bookJsonArray.put(
                        JSONObject().apply {
                            put("cacheKey", entry.cacheKey)
                            put("rawQuery", entry.rawQuery)
                            put("normalizedQuery", entry.normalizedQuery)
                            put("matchMode", entry.matchMode)
                            put("sourceFilter", entry.sourceFilter)
                            put("results", resultsArray)
                            put("hitCount", entry.hitCount)
                            put("lastAccessedAt", entry.lastAccessedAt)
                        }
                    )
                }

            // All four keys are written in one edit transaction, so readers never see the law and
            // book arrays out of step.
            context.legalSearchDataStore.edit { prefs ->
                prefs[KEY_HOT_LAW_QUERIES_JSON] = lawJsonArray.toString()
                prefs[KEY_HOT_BOOK_QUERIES_JSON] = bookJsonArray.toString()
                prefs[KEY_LAST_CACHE_UPDATED_AT] = System.currentTimeMillis()
                // The total covers every in-memory entry, including those beyond the top entries
                // written above.
                val totalHits = hotLawQueryMap.values.sumOf { it.hitCount } +
                    hotBookQueryMap.values.sumOf { it.hitCount }
                prefs[KEY_TOTAL_CACHE_HITS] = totalHits
            }
        } catch (e: Exception) {
            // A failed write is only logged, and the in-memory caches are left unchanged.
            Log.w(TAG, "Failed to persist hot search cache to DataStore", e)
        }
    }

    private fun parseHotLawQueriesJson(json: String): List<HotLawQueryEntry> {
        val list = mutableListOf<HotLawQueryEntry>()
        // A malformed JSON string stops parsing and returns only the entries read before the
        // error.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                // Array items that are not objects, or that have a blank key, are skipped.
                val obj = arr.optJSONObject(i) ?: continue
                val cacheKey = obj.optString("cacheKey").takeIf { it.isNotBlank() } ?: continue
                val idsCsv = obj.optString("idsCsv", "")
                // IDs that are not numbers are dropped. Example: "12, 7,x" gives [12, 7].
                val ids = if (idsCsv.isBlank()) {
                    emptyList()
                } else {
                    idsCsv.split(",")
                        .mapNotNull { it.trim().toLongOrNull() }
                }
                val snapshotsJson = obj.optString("snapshots", "")
                val snapshots = deserializeArticlesSnapshot(snapshotsJson)
                // The defaults match the values the writer uses. A missing resultCount falls back
                // to the number of IDs, and a missing timestamp falls back to the current time.
                list += HotLawQueryEntry(
                    cacheKey = cacheKey,
                    rawQuery = obj.optString("rawQuery", ""),
                    normalizedQuery = obj.optString("normalizedQuery", ""),
                    matchMode = obj.optString("matchMode", LegalSearchMatchMode.ALL_KEYWORDS.name),
                    selectedCategory = obj.optString("selectedCategory", "همه"),
                    selectedLaw = obj.optString("selectedLaw", "همه"),
                    onlyFavorites = obj.optBoolean("onlyFavorites", false),
                    articleIds = ids,
                    snapshotArticles = snapshots,
                    resultCount = obj.optInt("resultCount", ids.size),
                    hitCount = obj.optInt("hitCount", 1),
                    lastAccessedAt = obj.optLong("lastAccessedAt", System.currentTimeMillis())
                )
            }
        } catch (_: Exception) {
        }
        return list
    }

    private fun parseHotBookQueriesJson(json: String): List<HotBookQueryEntry> {
        val list = mutableListOf<HotBookQueryEntry>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val cacheKey = obj.optString("cacheKey").takeIf { it.isNotBlank() } ?: continue
                // A missing results array gives an entry with no results instead of skipping the
                // entry.
                val resultsArr = obj.optJSONArray("results") ?: JSONArray()
                val results = mutableListOf<RankedBookPageSearchResult>()
                for (j in 0 until resultsArr.length()) {
                    val r = resultsArr.optJSONObject(j) ?: continue
                    val keywordsArr = r.optJSONArray("matchedKeywords")
                    val keywords = mutableListOf<String>()
                    if (keywordsArr != null) {
                        for (k in 0 until keywordsArr.length()) {
                            keywords += keywordsArr.optString(k)
                        }
                    }
                    results += RankedBookPageSearchResult(
                        result = BookPageSearchResult(
                            bookId = r.optLong("bookId", 0L),
                            bookTitle = r.optString("bookTitle", ""),
                            bookFilePath = r.optString("bookFilePath", "").ifBlank { null },
                            isAsset = r.optBoolean("isAsset", true),
                            pageNumber = r.optInt("pageNumber", 0),
                            content = r.optString("content", "")
                        ),
                        score = r.optInt("score", 0),
                        matchedKeywords = keywords,
                        snippet = r.optString("snippet", "")
                    )
                }
                // A missing sourceFilter defaults to "ALL", and a missing matchMode defaults to
                // ALL_KEYWORDS.
                list += HotBookQueryEntry(
                    cacheKey = cacheKey,
                    rawQuery = obj.optString("rawQuery", ""),
                    normalizedQuery = obj.optString("normalizedQuery", ""),
                    matchMode = obj.optString("matchMode", LegalSearchMatchMode.ALL_KEYWORDS.name),
                    sourceFilter = obj.optString("sourceFilter", "ALL"),
                    results = results,
                    hitCount = obj.optInt("hitCount", 1),
                    lastAccessedAt = obj.optLong("lastAccessedAt", System.currentTimeMillis())
                )
            }
        } catch (_: Exception) {
        }
        return list
    }

    private fun LegalSearchCacheEntity.toHotLawQueryEntry(): HotLawQueryEntry {
        // For a blank CSV, split returns one empty piece, which toLongOrNull drops, so the ID list
        // ends up empty.
        val ids = resultIdsCsv
            .split(",")
            .mapNotNull { it.trim().toLongOrNull() }
        return HotLawQueryEntry(
            cacheKey = cacheKey,
            rawQuery = rawQuery,
            normalizedQuery = normalizedQuery,
            matchMode = matchMode,
            selectedCategory = selectedCategory,
            selectedLaw = selectedLaw,
            onlyFavorites = onlyFavorites,
            articleIds = ids,
            snapshotArticles = deserializeArticlesSnapshot(resultSnapshotsJson),
            resultCount = resultCount,
            hitCount = hitCount,
            lastAccessedAt = lastAccessedAt
        )
    }

    @Throws(JSONException::class)
    internal fun serializeArticlesSnapshot(articles: List<LawArticle>): String {
        val array = JSONArray()
        articles.forEach { article ->
            array.put(
                JSONObject().apply {
                    put("id", article.id)
                    put("lawTitle", article.lawTitle)
                    put("category", article.category)
                    put("chapter", article.chapter)
                    put("section", article.section)
                    put("articleNumber", article.articleNumber)
                    put("articleNumberInt", article.articleNumberInt)
                    put("title", article.title)
                    put("content", article.content)
                    put("note", article.note)
                    put("isFavorite", article.isFavorite)
                    put("userNote", article.userNote)
                    put("tags", article.tags)
                    put("lastViewedAt", article.lastViewedAt)
                }
            )
        }
        return array.toString()
    }

    internal fun deserializeArticlesSnapshot(json: String): List<LawArticle> {
        // A blank string, such as an absent "snapshots" field, yields an empty list without trying
        // to parse.
        if (json.isBlank()) return emptyList()
        val list = mutableListOf<LawArticle>()
        // Parsing stops at the first error and keeps the articles read so far. Missing fields take
        // empty or zero defaults.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                list += LawArticle(
                    id = obj.optLong("id", 0L),
                    lawTitle = obj.optString("lawTitle", ""),
                    category = obj.optString("category", ""),
                    chapter = obj.optString("chapter", ""),
                    section = obj.optString("section", ""),
                    articleNumber = obj.optString("articleNumber", ""),
                    articleNumberInt = obj.optInt("articleNumberInt", 0),
                    title = obj.optString("title", ""),
                    content = obj.optString("content", ""),
                    note = obj.optString("note", ""),
                    isFavorite = obj.optBoolean("isFavorite", false),
                    userNote = obj.optString("userNote", ""),
                    tags = obj.optString("tags", ""),
                    lastViewedAt = obj.optLong("lastViewedAt", 0L)
                )
            }
        } catch (_: Exception) {
        }
        return list
    }
}
