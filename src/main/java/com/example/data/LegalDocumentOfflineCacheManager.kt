/*
 * Keeps a snapshot of law articles and book pages that the user opened, searched or warmed up,
 * with access counts and recency, and saves it as a JSON array under app-private files. Every
 * change to the snapshot happens under one lock and ends in trimAndSchedulePersistLocked. That
 * method caps the entries, republishes stats and schedules a delayed disk write. The two search
 * methods merge live lists with stored entries and check in-memory and LegalSearchCacheManager
 * result caches before calling LegalSearchEngine. They then pin their top results back into the
 * snapshot. Call init with a context first: it loads the file and sets the context that saving
 * depends on.
 */
package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.util.BookSourceFilter
import com.example.util.LegalSearchEngine
import com.example.util.LegalSearchMatchMode
import com.example.util.RankedBookPageSearchResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Offline support for frequently opened law articles and book pages.
 * Persists a lightweight local snapshot (no binary blobs / PDFs) under app private storage.
 */
object LegalDocumentOfflineCacheManager {

    private const val TAG = "LegalOfflineCache"
    /**
     * The cache file path is filesDir/CACHE_DIR_NAME/DOCS_CACHE_FILE_NAME; clearCache, save and
     * load each build this same path from these two names.
     */
    private const val CACHE_DIR_NAME = "offline_legal_cache"
    private const val DOCS_CACHE_FILE_NAME = "frequently_accessed_legal_docs_v1.json"
    /**
     * One cap shared by law and book entries; for example, 200 articles plus 60 pages is 260
     * entries, so the next trim removes 10.
     */
    private const val MAX_PERSISTED_DOCS = 250
    /**
     * Passed as the capacity argument to each of the two query caches separately.
     */
    private const val MAX_MEMORY_QUERY_CACHE = 120

    /**
     * Guards compound updates to cachedDocuments, the query caches, persistJob and the disk read
     * and write. The map itself is concurrent, so the count getters read it without taking this
     * lock.
     */
    private val lock = Any()
    /**
     * SupervisorJob keeps a failed launch from cancelling other jobs in this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set by init; while null, no disk write is ever scheduled, and the default context parameters
     * resolve to null.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Volatile so the unlocked check in init sees a load finished by another thread.
     */
    @Volatile
    private var isLoadedFromDisk = false

    /**
     * Keyed by lawKey or bookPageKey, so both document types share this one map.
     */
    private val cachedDocuments = ConcurrentHashMap<String, CachedLegalDocumentEntry>()
    /**
     * Memory keys are a LegalSearchCacheManager cache key with a list-size suffix appended.
     */
    private val lawQueryCache = SimpleLruCache<String, List<LawArticle>>(MAX_MEMORY_QUERY_CACHE)
    private val bookQueryCache = SimpleLruCache<String, List<RankedBookPageSearchResult>>(MAX_MEMORY_QUERY_CACHE)
    /**
     * Holds the pending delayed save; each scheduling cancels and replaces it.
     */
    private var persistJob: Job? = null

    /**
     * Compared by identity (===), so a different list instance with equal contents still forces a
     * rebuild.
     */
    @Volatile
    private var cachedLiveArticlesRef: List<LawArticle>? = null

    @Volatile
    private var cachedLiveArticlesMap: Map<Long, LawArticle> = emptyMap()

    /**
     * Live articles followed by stored law entries whose ids are absent from the live list; used
     * as search candidates.
     */
    @Volatile
    private var cachedMergedCandidatePool: List<LawArticle> = emptyList()

    private val _cacheStats = MutableStateFlow(OfflineLegalCacheStats())
    val cacheStats: StateFlow<OfflineLegalCacheStats> = _cacheStats.asStateFlow()

    /**
     * The context is stored on every call, but the file is loaded only once. The flag is checked
     * both outside and inside the lock, so concurrent first calls do not load twice.
     */
    fun init(context: Context) {
        val safeContext = context.applicationContext
        appContext = safeContext
        if (!isLoadedFromDisk) {
            synchronized(lock) {
                if (!isLoadedFromDisk) {
                    loadFromDiskInternal(safeContext)
                    isLoadedFromDisk = true
                    refreshStatsLocked()
                }
            }
            // Runs on the IO scope so init returns without waiting for the database, and any
            // exception from hydration is ignored.
            ioScope.launch {
                try {
                    val db = AppDatabase.getDatabase(safeContext)
                    LegalSearchCacheManager.hydrateFromDataStoreAndRoom(safeContext, db.lawDao())
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * When no context is available, no ConnectivityManager is found or the lookup throws, this
     * returns false, so an unknown state counts as online. No active network or no capabilities
     * counts as offline.
     */
    fun isDeviceOffline(context: Context? = appContext): Boolean {
        val ctx = context ?: return false
        return try {
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = connectivityManager.activeNetwork ?: return true
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return true
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns the memoized map only when the same list instance comes again and that map is
     * non-empty. An empty input returns an empty map and leaves the memo fields and the pool
     * untouched.
     */
    fun getOrBuildArticleMap(liveArticles: List<LawArticle>): Map<Long, LawArticle> {
        if (cachedLiveArticlesRef === liveArticles && cachedLiveArticlesMap.isNotEmpty()) {
            return cachedLiveArticlesMap
        }
        if (liveArticles.isEmpty()) {
            return emptyMap()
        }
        val map = HashMap<Long, LawArticle>(liveArticles.size + 16)
        // If two articles share an id, the later one overwrites the earlier one.
        liveArticles.forEach { map[it.id] = it }

        // Example: live ids {1, 2} and stored law ids {2, 5} give the pool [1, 2, stored copy of
        // 5].
        val cacheOnly = cachedDocuments.values.filter { doc ->
            doc.docType == CachedLegalDocType.LAW_ARTICLE && !map.containsKey(doc.id)
        }
        cachedMergedCandidatePool = if (cacheOnly.isEmpty()) {
            liveArticles
        } else {
            liveArticles + cacheOnly.map { it.toLawArticle() }
        }
        cachedLiveArticlesMap = map
        cachedLiveArticlesRef = liveArticles
        return map
    }

    /**
     * Upserts the article's entry under the lock. With incrementAccess, the count rises by one (a
     * missing entry becomes 1) and lastAccessedAt becomes now. Without it, the count is kept but
     * raised to at least 1, and lastAccessedAt uses lastViewedAt when positive, then the old
     * value, then now. Pinning is sticky: once pinned, a later call with pinOffline false keeps it
     * pinned.
     */
    fun recordLawArticleAccess(
        context: Context? = appContext,
        article: LawArticle,
        incrementAccess: Boolean = true,
        pinOffline: Boolean = true
    ) {
        // init loads the disk snapshot before the upsert, so the existing count is read from it,
        // and it sets the context used for saving.
        context?.let { init(it) }
        val key = lawKey(article.id)
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val existing = cachedDocuments[key]
            // Only changes to content, favorite flag, user note or title count here. A first
            // insert (existing null) does not count, so the query caches survive it.
            val contentChanged = existing != null && (
                existing.content != article.content ||
                    existing.isFavorite != article.isFavorite ||
                    existing.userNote != article.userNote ||
                    existing.title != article.title
                )
            // Law entries always get pageNumber 0, isAsset true and no file path.
            val updated = CachedLegalDocumentEntry(
                key = key,
                docType = CachedLegalDocType.LAW_ARTICLE,
                id = article.id,
                pageNumber = 0,
                title = article.title,
                lawOrBookTitle = article.lawTitle,
                category = article.category,
                chapter = article.chapter,
                articleNumber = article.articleNumber,
                articleNumberInt = article.articleNumberInt,
                content = article.content,
                note = article.note,
                userNote = article.userNote,
                tags = article.tags,
                isFavorite = article.isFavorite,
                isAsset = true,
                filePath = null,
                accessCount = when {
                    incrementAccess -> (existing?.accessCount ?: 0) + 1
                    else -> maxOf(existing?.accessCount ?: 0, 1)
                },
                lastAccessedAt = if (incrementAccess) now else (article.lastViewedAt.takeIf { it > 0L } ?: existing?.lastAccessedAt ?: now),
                isPinnedOffline = pinOffline || existing?.isPinnedOffline == true
            )
            cachedDocuments[key] = updated
            // Clears every cached law query result and nulls the identity reference, so the next
            // getOrBuildArticleMap call rebuilds the map and pool.
            if (contentChanged) {
                lawQueryCache.evictAll()
                cachedLiveArticlesRef = null
                LegalSearchCacheManager.onArticleUpdated(article)
            }
            trimAndSchedulePersistLocked()
        }
    }

    /**
     * The count and pin rules match recordLawArticleAccess. Without incrementAccess, however,
     * lastAccessedAt keeps the old value or uses now, because pages have no view time of their
     * own. The category label depends only on isAsset.
     */
    fun recordBookPageAccess(
        context: Context? = appContext,
        page: BookPageSearchResult,
        incrementAccess: Boolean = true,
        pinOffline: Boolean = true
    ) {
        context?.let { init(it) }
        val key = bookPageKey(page.bookId, page.pageNumber)
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val existing = cachedDocuments[key]
            val newEntry = CachedLegalDocumentEntry(
                key = key,
                docType = CachedLegalDocType.BOOK_PAGE,
                id = page.bookId,
                pageNumber = page.pageNumber,
                title = page.bookTitle,
                lawOrBookTitle = page.bookTitle,
                category = if (page.isAsset) "کتاب\u200cخانه" else "کتب شخصی وکیل",
                content = page.content,
                isAsset = page.isAsset,
                filePath = page.bookFilePath,
                accessCount = when {
                    incrementAccess -> (existing?.accessCount ?: 0) + 1
                    else -> maxOf(existing?.accessCount ?: 0, 1)
                },
                lastAccessedAt = if (incrementAccess) now else existing?.lastAccessedAt ?: now,
                isPinnedOffline = pinOffline || existing?.isPinnedOffline == true
            )
            cachedDocuments[key] = newEntry
            // A first insert or changed content clears all cached book query results; re-recording
            // the same content keeps them.
            if (existing == null || existing.content != page.content) {
                bookQueryCache.evictAll()
            }
            trimAndSchedulePersistLocked()
        }
    }

    /**
     * Prime offline cache from DAO query results.
     */
    fun warmUpFromDatabase(
        context: Context? = appContext,
        articles: List<LawArticle>,
        bookPages: List<BookPageSearchResult>
    ) {
        context?.let { init(it) }
        // This early return happens after init, so a call with two empty lists still loads the
        // snapshot.
        if (articles.isEmpty() && bookPages.isEmpty()) return
        // Primes the identity memo and merged pool, so a later search that passes this same list
        // instance reuses them.
        if (articles.isNotEmpty()) {
            getOrBuildArticleMap(articles)
        }

        // The articles chosen are favorites, those with a non-blank user note, viewed ones, or
        // those whose tags string contains user_added. If none qualify, the first 25 are used
        // instead, and at most 120 either way.
        synchronized(lock) {
            var changed = false
            (
                articles.filter { it.isFavorite || it.userNote.isNotBlank() || it.lastViewedAt > 0L || it.tags.contains("user_added") }
                    .ifEmpty { articles.take(25) }
                ).take(120).forEach { article ->
                val key = lawKey(article.id)
                val existing = cachedDocuments[key]
                // An entry is rewritten only when it is new or its content, favorite flag or user
                // note differ; a title change alone is ignored here. Old counts are kept, while a
                // new entry starts at 2 if it is a favorite or viewed, otherwise 1. lastAccessedAt
                // is the later of lastViewedAt and the old value, or now when both are 0.
                if (existing == null || existing.content != article.content || existing.isFavorite != article.isFavorite || existing.userNote != article.userNote) {
                    cachedDocuments[key] = CachedLegalDocumentEntry(
                        key = key,
                        docType = CachedLegalDocType.LAW_ARTICLE,
                        id = article.id,
                        title = article.title,
                        lawOrBookTitle = article.lawTitle,
                        category = article.category,
                        chapter = article.chapter,
                        articleNumber = article.articleNumber,
                        articleNumberInt = article.articleNumberInt,
                        content = article.content,
                        note = article.note,
                        userNote = article.userNote,
                        tags = article.tags,
                        isFavorite = article.isFavorite,
                        accessCount = existing?.accessCount ?: if (article.isFavorite || article.lastViewedAt > 0L) 2 else 1,
                        lastAccessedAt = maxOf(article.lastViewedAt, existing?.lastAccessedAt ?: 0L).takeIf { it > 0L } ?: System.currentTimeMillis(),
                        isPinnedOffline = true
                    )
                    changed = true
                }
            }

            (bookPages.filter { !it.isAsset }.take(80) + bookPages.filter { it.isAsset }.take(40)).forEach { page ->
                val key = bookPageKey(page.bookId, page.pageNumber)
                // Up to 80 personal (non-asset) pages come first, then up to 40 asset pages. A new
                // personal page starts at count 2 and a new asset page at 1; a rewrite keeps the
                // old count and time.
                val existing = cachedDocuments[key]
                if (existing == null || existing.content != page.content) {
                    cachedDocuments[key] = CachedLegalDocumentEntry(
                        key = key,
                        docType = CachedLegalDocType.BOOK_PAGE,
                        id = page.bookId,
                        pageNumber = page.pageNumber,
                        title = page.bookTitle,
                        lawOrBookTitle = page.bookTitle,
                        category = if (page.isAsset) "کتاب\u200cخانه" else "کتب شخصی وکیل",
                        content = page.content,
                        isAsset = page.isAsset,
                        filePath = page.bookFilePath,
                        accessCount = existing?.accessCount ?: if (page.isAsset) 1 else 2,
                        lastAccessedAt = existing?.lastAccessedAt ?: System.currentTimeMillis(),
                        isPinnedOffline = true
                    )
                    changed = true
                }
            }

            // Nothing is trimmed or saved when no entry changed, but stats are still republished.
            if (changed) {
                trimAndSchedulePersistLocked()
            } else {
                refreshStatsLocked()
            }
        }
    }

    fun getArticleAccessCount(articleId: Long): Int {
        // Read without the lock; an article never recorded returns 0.
        return cachedDocuments[lawKey(articleId)]?.accessCount ?: 0
    }

    fun getBookPageAccessCount(bookId: Long, pageNumber: Int): Int {
        return cachedDocuments[bookPageKey(bookId, pageNumber)]?.accessCount ?: 0
    }

    /**
     * Entries are ordered by access count, highest first, with ties broken by the latest access.
     * Each entry is rebuilt through toLawArticle from its stored fields.
     */
    fun getCachedLawArticles(minAccessCount: Int = 1): List<LawArticle> {
        return cachedDocuments.values.asSequence()
            .filter { it.docType == CachedLegalDocType.LAW_ARTICLE && it.accessCount >= minAccessCount }
            .sortedWith(compareByDescending<CachedLegalDocumentEntry> { it.accessCount }.thenByDescending { it.lastAccessedAt })
            .map { it.toLawArticle() }
            .toList()
    }

    /**
     * Uses the same ordering as getCachedLawArticles, with entries rebuilt through
     * toBookPageSearchResult.
     */
    fun getCachedBookPages(minAccessCount: Int = 1): List<BookPageSearchResult> {
        return cachedDocuments.values.asSequence()
            .filter { it.docType == CachedLegalDocType.BOOK_PAGE && it.accessCount >= minAccessCount }
            .sortedWith(compareByDescending<CachedLegalDocumentEntry> { it.accessCount }.thenByDescending { it.lastAccessedAt })
            .map { it.toBookPageSearchResult() }
            .toList()
    }

    /**
     * For a non-blank query without onlyFrequentlyAccessed, the order is: memory cache, then
     * LegalSearchCacheManager hot results resolved through the live map, then a full search.
     * Frequent-only mode skips those two lookups. A blank query returns a filtered list with no
     * caching. After a search, the top 8 results not yet stored are pinned with count 1.
     */
    fun mergeAndSearchLawArticlesOfflineAware(
        liveArticles: List<LawArticle>,
        rawQuery: String,
        matchMode: LegalSearchMatchMode = LegalSearchMatchMode.ALL_KEYWORDS,
        selectedCategory: String = "همه",
        selectedLaw: String = "همه",
        onlyFavorites: Boolean = false,
        onlyFrequentlyAccessed: Boolean = false,
        lawDao: LawDao? = null
    ): List<LawArticle> {
        // Runs first so the id map and the merged pool both match this list before candidates are
        // chosen.
        val liveMap = getOrBuildArticleMap(liveArticles)
        val trimmed = rawQuery.trim()
        if (trimmed.isNotBlank() && !onlyFrequentlyAccessed) {
            val cacheKey = LegalSearchCacheManager.buildLawSearchCacheKey(
                trimmed, matchMode, selectedCategory, selectedLaw, onlyFavorites, false
            )
            // Results for different live-list sizes are kept apart; for example, the same key with
            // 500 and with 520 articles makes two entries.
            val memoryKey = "$cacheKey|${liveArticles.size}"
            // Even a memory hit is reported to LegalSearchCacheManager as a cache hit.
            lawQueryCache.get(memoryKey)?.let {
                LegalSearchCacheManager.recordLawSearchCacheHitAsync(cacheKey, lawDao, appContext)
                return it
            }
            // A hot hit is copied into the memory cache under the same key, so the next identical
            // call stops at the step above.
            LegalSearchCacheManager.getHotCachedLawSearchResults(cacheKey, liveMap)?.let {
                lawQueryCache.put(memoryKey, it)
                LegalSearchCacheManager.recordLawSearchCacheHitAsync(cacheKey, lawDao, appContext)
                return it
            }
        }
        val candidates = when {
            // Only stored law entries with count 1 or more, or favorites, appear here, ordered by
            // count and then recency. For an id found in both, the live article object is returned
            // rather than the stored copy; live articles never stored are left out.
            onlyFrequentlyAccessed -> {
                val fullMap = LinkedHashMap<Long, LawArticle>(liveArticles.size + 32)
                fullMap.putAll(liveMap)
                cachedDocuments.values
                    .filter { it.docType == CachedLegalDocType.LAW_ARTICLE && !fullMap.containsKey(it.id) }
                    .forEach { fullMap[it.id] = it.toLawArticle() }

                cachedDocuments.values
                    .filter { it.docType == CachedLegalDocType.LAW_ARTICLE && (it.accessCount >= 1 || it.isFavorite) }
                    .sortedWith(compareByDescending<CachedLegalDocumentEntry> { it.accessCount }.thenByDescending { it.lastAccessedAt })
                    .mapNotNull { fullMap[it.id] }
            }
            // With no live list, for example offline, every stored law entry becomes a candidate.
            liveArticles.isEmpty() -> {
                cachedDocuments.values
                    .filter { it.docType == CachedLegalDocType.LAW_ARTICLE }
                    .map { it.toLawArticle() }
            }
            cachedMergedCandidatePool.isNotEmpty() -> cachedMergedCandidatePool
            else -> liveArticles
        }

        // Blank queries are never cached. Frequent mode applies only the favorite, category and
        // law filters, where the sentinel value "همه" disables a filter, and it keeps the access
        // order. Otherwise the engine runs with an empty query.
        if (trimmed.isBlank()) {
            return if (onlyFrequentlyAccessed) {
                candidates.filter { article ->
                    (!onlyFavorites || article.isFavorite) &&
                        (selectedCategory == "همه" || article.category == selectedCategory) &&
                        (selectedLaw == "همه" || article.lawTitle == selectedLaw)
                }
            } else {
                LegalSearchEngine.searchLawArticles(
                    articles = candidates,
                    rawQuery = "",
                    matchMode = matchMode,
                    selectedCategory = selectedCategory,
                    selectedLaw = selectedLaw,
                    onlyFavorites = onlyFavorites
                )
            }
        }

        // Built with the real onlyFrequentlyAccessed flag, so frequent-mode results get their own
        // key. The suffix here is the candidate count: 500 live articles plus 12 stored-only ones
        // give |512.
        val cacheKey = LegalSearchCacheManager.buildLawSearchCacheKey(
            rawQuery = trimmed,
            matchMode = matchMode,
            selectedCategory = selectedCategory,
            selectedLaw = selectedLaw,
            onlyFavorites = onlyFavorites,
            onlyFrequentlyAccessed = onlyFrequentlyAccessed
        )
        val memoryKey = "$cacheKey|${candidates.size}"
        // A hit at this point returns without reporting a hit or touching the persistent search
        // cache.
        lawQueryCache.get(memoryKey)?.let { return it }

        val searchResults = LegalSearchEngine.searchLawArticles(
            articles = candidates,
            rawQuery = trimmed,
            matchMode = matchMode,
            selectedCategory = selectedCategory,
            selectedLaw = selectedLaw,
            onlyFavorites = onlyFavorites
        )
        if (searchResults.isNotEmpty()) {
            synchronized(lock) {
                var changed = false
                // Only missing entries are added, so counts and pins already stored are left
                // unchanged.
                searchResults.take(8).forEach { article ->
                    val key = lawKey(article.id)
                    if (!cachedDocuments.containsKey(key)) {
                        cachedDocuments[key] = CachedLegalDocumentEntry(
                            key = key,
                            docType = CachedLegalDocType.LAW_ARTICLE,
                            id = article.id,
                            title = article.title,
                            lawOrBookTitle = article.lawTitle,
                            category = article.category,
                            chapter = article.chapter,
                            articleNumber = article.articleNumber,
                            articleNumberInt = article.articleNumberInt,
                            content = article.content,
                            note = article.note,
                            userNote = article.userNote,
                            tags = article.tags,
                            isFavorite = article.isFavorite,
                            accessCount = 1,
                            lastAccessedAt = System.currentTimeMillis(),
                            isPinnedOffline = true
                        )
                        changed = true
                    }
                }
                if (changed) {
                    trimAndSchedulePersistLocked()
                }
            }
        }
        // Empty result lists are cached in memory too.
        lawQueryCache.put(memoryKey, searchResults)
        // Frequent-mode results stay in memory only and are not handed to the persistent search
        // cache.
        if (!onlyFrequentlyAccessed) {
            LegalSearchCacheManager.cacheLawSearchResultsAsync(
                cacheKey = cacheKey,
                rawQuery = trimmed,
                matchMode = matchMode,
                selectedCategory = selectedCategory,
                selectedLaw = selectedLaw,
                onlyFavorites = onlyFavorites,
                results = searchResults,
                lawDao = lawDao,
                context = appContext
            )
        }
        return searchResults
    }

    /**
     * A blank query returns an empty list before any cache is consulted. Otherwise the order is:
     * memory cache keyed by the live-page count, then hot results, then a search over merged
     * pages. Matches then get an access bonus and the top 8 new ones are pinned.
     */
    fun mergeAndSearchBookPagesOfflineAware(
        livePages: List<BookPageSearchResult>,
        rawQuery: String,
        matchMode: LegalSearchMatchMode = LegalSearchMatchMode.ALL_KEYWORDS,
        sourceFilter: BookSourceFilter = BookSourceFilter.ALL,
        maxResults: Int = 80
    ): List<RankedBookPageSearchResult> {
        val trimmed = rawQuery.trim()
        if (trimmed.isBlank()) return emptyList()

        val cacheKey = LegalSearchCacheManager.buildBookSearchCacheKey(
            rawQuery = trimmed,
            matchMode = matchMode,
            sourceFilter = sourceFilter
        )
        val memoryKey = "$cacheKey|${livePages.size}"
        bookQueryCache.get(memoryKey)?.let { return it }

        // Hot results are used only when live pages exist and the hot list is non-empty; an empty
        // hot list falls through to a real search.
        if (livePages.isNotEmpty()) {
            LegalSearchCacheManager.getHotCachedBookSearchResults(cacheKey)?.let { hot ->
                if (hot.isNotEmpty()) {
                    bookQueryCache.put(memoryKey, hot)
                    return hot
                }
            }
        }

        // Live pages are keyed by bookPageKey, so a later duplicate overwrites an earlier one.
        // Stored personal pages are then appended when missing. Stored asset pages join only in
        // the no-live-pages branch, which searches every stored page.
        val mergedPages = if (livePages.isNotEmpty()) {
            val cachedEntries = cachedDocuments.values.filter { it.docType == CachedLegalDocType.BOOK_PAGE && !it.isAsset }
            if (cachedEntries.isEmpty()) {
                livePages
            } else {
                val map = LinkedHashMap<String, BookPageSearchResult>(livePages.size + cachedEntries.size)
                livePages.forEach { map[bookPageKey(it.bookId, it.pageNumber)] = it }
                cachedEntries.forEach { doc ->
                    val key = bookPageKey(doc.id, doc.pageNumber)
                    if (!map.containsKey(key)) {
                        map[key] = doc.toBookPageSearchResult()
                    }
                }
                map.values.toList()
            }
        } else {
            cachedDocuments.values
                .filter { it.docType == CachedLegalDocType.BOOK_PAGE }
                .map { it.toBookPageSearchResult() }
        }

        val searchResults = LegalSearchEngine.searchBookPages(
            allPages = mergedPages,
            rawQuery = trimmed,
            matchMode = matchMode,
            sourceFilter = sourceFilter,
            maxResults = maxResults
        ).map { ranked ->
            val bonus = (getBookPageAccessCount(ranked.result.bookId, ranked.result.pageNumber).coerceAtMost(10)) * 25
            ranked.copy(score = ranked.score + bonus)
        }.sortedWith(
            compareByDescending<RankedBookPageSearchResult> { it.score }
                .thenBy { it.result.bookTitle }
                .thenBy { it.result.pageNumber }
        )

        // The top 8 by boosted score are pinned with count 1 when missing; existing entries keep
        // their counts.
        if (searchResults.isNotEmpty()) {
            synchronized(lock) {
                var changed = false
                searchResults.take(8).forEach { ranked ->
                    val page = ranked.result
                    val key = bookPageKey(page.bookId, page.pageNumber)
                    if (!cachedDocuments.containsKey(key)) {
                        cachedDocuments[key] = CachedLegalDocumentEntry(
                            key = key,
                            docType = CachedLegalDocType.BOOK_PAGE,
                            id = page.bookId,
                            pageNumber = page.pageNumber,
                            title = page.bookTitle,
                            lawOrBookTitle = page.bookTitle,
                            category = if (page.isAsset) "کتاب\u200cخانه" else "کتب شخصی وکیل",
                            content = page.content,
                            isAsset = page.isAsset,
                            filePath = page.bookFilePath,
                            accessCount = 1,
                            lastAccessedAt = System.currentTimeMillis(),
                            isPinnedOffline = true
                        )
                        changed = true
                    }
                }
                if (changed) {
                    trimAndSchedulePersistLocked()
                }
            }
        }
        // Unlike the law path, every book result list is also handed to LegalSearchCacheManager
        // for persistent caching.
        bookQueryCache.put(memoryKey, searchResults)
        LegalSearchCacheManager.cacheBookSearchResultsAsync(
            cacheKey = cacheKey,
            rawQuery = trimmed,
            matchMode = matchMode,
            sourceFilter = sourceFilter,
            results = searchResults,
            context = appContext
        )
        return searchResults
    }

    /**
     * The pending save is cancelled first, so no delayed write can restore the cleared data. The
     * file and the LegalSearchCacheManager state are removed only when a context is available.
     * appContext stays set, so later updates save again.
     */
    fun clearCache(context: Context? = appContext) {
        synchronized(lock) {
            persistJob?.cancel()
            cachedDocuments.clear()
            lawQueryCache.evictAll()
            bookQueryCache.evictAll()
            cachedLiveArticlesRef = null
            cachedLiveArticlesMap = emptyMap()
            cachedMergedCandidatePool = emptyList()
            val ctx = context ?: appContext
            ctx?.let {
                val file = File(File(it.filesDir, CACHE_DIR_NAME), DOCS_CACHE_FILE_NAME)
                if (file.exists()) file.delete()
                LegalSearchCacheManager.clearAll(it)
            }
            refreshStatsLocked()
        }
    }

    /**
     * Examples are law_42 and book_7_p_15; the different prefixes keep the two types from
     * colliding in the shared map.
     */
    private fun lawKey(articleId: Long) = "law_$articleId"

    private fun bookPageKey(bookId: Long, pageNumber: Int) = "book_${bookId}_p_${pageNumber}"

    /**
     * Called only while lock is held. Every entry that is not LAW_ARTICLE counts as a book. An
     * entry counts as frequent when its count is at least 2 or it is a favorite. The last value
     * adds up the sizes of both query caches.
     */
    private fun refreshStatsLocked() {
        var lawCount = 0
        var bookCount = 0
        var frequentCount = 0
        cachedDocuments.values.forEach { doc ->
            if (doc.docType == CachedLegalDocType.LAW_ARTICLE) lawCount++ else bookCount++
            if (doc.accessCount >= 2 || doc.isFavorite) frequentCount++
        }
        _cacheStats.value = OfflineLegalCacheStats(
            lawCount,
            bookCount,
            frequentCount,
            lawQueryCache.size() + bookQueryCache.size()
        )
    }

    /**
     * With 260 entries, it keeps 250: favorites first, then the highest counts, then the most
     * recent. It removes the other 10 whatever their pin flag. Each call cancels the pending save
     * and starts a new 250 ms delay, so a burst of updates makes one write. Without appContext,
     * nothing is saved.
     */
    private fun trimAndSchedulePersistLocked() {
        if (cachedDocuments.size > MAX_PERSISTED_DOCS) {
            val keepKeys = cachedDocuments.values
                .sortedWith(
                    compareByDescending<CachedLegalDocumentEntry> { it.isFavorite }
                        .thenByDescending { it.accessCount }
                        .thenByDescending { it.lastAccessedAt }
                )
                .take(MAX_PERSISTED_DOCS)
                .map { it.key }
                .toSet()
            cachedDocuments.keys.filter { it !in keepKeys }.forEach { cachedDocuments.remove(it) }
        }
        refreshStatsLocked()
        appContext?.let { ctx ->
            persistJob?.cancel()
            persistJob = ioScope.launch {
                delay(250)
                // Writing under the lock keeps mutations from running during serialization. The
                // isActive check skips the write if the job was cancelled while it waited for the
                // lock.
                synchronized(lock) {
                    if (isActive) saveToDiskInternal(ctx)
                }
            }
        }
    }

    /**
     * Rewrites the whole file with every entry. A null filePath is written as an empty string,
     * which the loader turns back into null. Errors are logged and not rethrown, so callers never
     * see a failed save.
     */
    private fun saveToDiskInternal(context: Context) {
        try {
            val dir = File(context.filesDir, CACHE_DIR_NAME)
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, DOCS_CACHE_FILE_NAME)
            val jsonArray = JSONArray()
            // Takes a snapshot of the map before serializing it.
            cachedDocuments.values.toList().forEach { doc ->
                jsonArray.put(JSONObject().apply {
                    put("key", doc.key)
                    put("docType", doc.docType.name)
                    put("id", doc.id)
                    put("pageNumber", doc.pageNumber)
                    put("title", doc.title)
                    put("lawOrBookTitle", doc.lawOrBookTitle)
                    put("category", doc.category)
                    put("chapter", doc.chapter)
                    put("articleNumber", doc.articleNumber)
                    put("articleNumberInt", doc.articleNumberInt)
                    put("content", doc.content)
                    put("note", doc.note)
                    put("userNote", doc.userNote)
                    put("tags", doc.tags)
                    put("isFavorite", doc.isFavorite)
                    put("isAsset", doc.isAsset)
                    put("filePath", doc.filePath ?: "")
                    put("accessCount", doc.accessCount)
                    put("lastAccessedAt", doc.lastAccessedAt)
                    put("isPinnedOffline", doc.isPinnedOffline)
                })
            }
            file.writeText(jsonArray.toString(), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist offline legal document cache", e)
        }
    }

    /**
     * Called once, under the lock, from init. A missing or blank file adds nothing. Entries with a
     * missing or blank key are skipped, and an unknown docType falls back to LAW_ARTICLE. Missing
     * fields get defaults: isAsset true, count 1, lastAccessedAt now, pinned true. Loaded entries
     * overwrite same-key entries already in the map. They are not trimmed to MAX_PERSISTED_DOCS
     * until the next change.
     */
    private fun loadFromDiskInternal(context: Context) {
        try {
            val file = File(File(context.filesDir, CACHE_DIR_NAME), DOCS_CACHE_FILE_NAME)
            if (!file.exists()) return
            val raw = file.readText(Charsets.UTF_8)
            if (raw.isBlank()) return
            // If the text is not a valid JSON array, this throws, the error is logged, and no
            // entries are added.
            val array = JSONArray(raw)
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val key = obj.optString("key")
                if (key.isBlank()) continue
                val docType = try {
                    CachedLegalDocType.valueOf(obj.optString("docType", CachedLegalDocType.LAW_ARTICLE.name))
                } catch (_: Exception) {
                    CachedLegalDocType.LAW_ARTICLE
                }
                cachedDocuments[key] = CachedLegalDocumentEntry(
                    key = key,
                    docType = docType,
                    id = obj.optLong("id", 0L),
                    pageNumber = obj.optInt("pageNumber", 0),
                    title = obj.optString("title", ""),
                    lawOrBookTitle = obj.optString("lawOrBookTitle", ""),
                    category = obj.optString("category", ""),
                    chapter = obj.optString("chapter", ""),
                    articleNumber = obj.optString("articleNumber", ""),
                    articleNumberInt = obj.optInt("articleNumberInt", 0),
                    content = obj.optString("content", ""),
                    note = obj.optString("note", ""),
                    userNote = obj.optString("userNote", ""),
                    tags = obj.optString("tags", ""),
                    isFavorite = obj.optBoolean("isFavorite", false),
                    isAsset = obj.optBoolean("isAsset", true),
                    filePath = obj.optString("filePath", "").ifBlank { null },
                    accessCount = obj.optInt("accessCount", 1),
                    lastAccessedAt = obj.optLong("lastAccessedAt", System.currentTimeMillis()),
                    isPinnedOffline = obj.optBoolean("isPinnedOffline", true)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load offline legal document cache", e)
        }
    }
}
