/*
 * Drives a searchable list of law articles. Six filter StateFlows and the article table feed one
 * pipeline. It debounces the query, folds the filters into a single value, and then takes results
 * from an in-memory cache, a Room-backed cache or a full offline-aware search, running on
 * Dispatchers.Default. User actions write to the filters or to the repository, then notify
 * LegalDocumentOfflineCacheManager and LegalSearchCacheManager so that their shared caches reflect
 * the edit. The init block warms those managers in the background from the first article snapshot.
 */
package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.LawArticle
import com.example.data.LawRepository
import com.example.data.LegalDocumentOfflineCacheManager
import com.example.data.LegalSearchCacheManager
import com.example.data.PopularLegalSearchItem
import com.example.util.LegalSearchEngine
import com.example.util.LegalSearchMatchMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * appContext is optional. When it is null, the init block skips hydrating LegalSearchCacheManager
 * and prewarming popular queries, but the article map, index and offline warm-up still run.
 */
class LawViewModel(
    private val repository: LawRepository,
    private val appContext: Context? = null
) : ViewModel() {

    /**
     * Each private MutableStateFlow is written only by the on*, toggle*, select* and reset methods
     * below, and is exposed read-only through asStateFlow.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchMatchMode = MutableStateFlow(LegalSearchMatchMode.ALL_KEYWORDS)
    val searchMatchMode: StateFlow<LegalSearchMatchMode> = _searchMatchMode.asStateFlow()

    /**
     * "همه" is the default for both the category and the law filters. The setters below compare
     * against it to decide whether to reset the other filter.
     */
    private val _selectedCategory = MutableStateFlow("همه")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _selectedLaw = MutableStateFlow("همه")
    val selectedLaw: StateFlow<String> = _selectedLaw.asStateFlow()

    private val _showOnlyFavorites = MutableStateFlow(false)
    val showOnlyFavorites: StateFlow<Boolean> = _showOnlyFavorites.asStateFlow()

    private val _showOnlyFrequentlyAccessed = MutableStateFlow(false)
    val showOnlyFrequentlyAccessed: StateFlow<Boolean> = _showOnlyFrequentlyAccessed.asStateFlow()

    private val _selectedArticleForDetail = MutableStateFlow<LawArticle?>(null)
    val selectedArticleForDetail: StateFlow<LawArticle?> = _selectedArticleForDetail.asStateFlow()

    /**
     * This flow belongs to the shared LegalSearchCacheManager object, not to this ViewModel, so it
     * is not stopped when the ViewModel is cleared.
     */
    val popularSearches: StateFlow<List<PopularLegalSearchItem>> = LegalSearchCacheManager.popularSearches

    init {
        // launch returns at once, so construction does not wait for warm-up, and the filters and
        // flows declared below are initialised while this coroutine may still be running.
        viewModelScope.launch(Dispatchers.Default) {
            try {
                val ctx = appContext
                if (ctx != null) {
                    LegalDocumentOfflineCacheManager.init(ctx)
                    LegalSearchCacheManager.hydrateFromDataStoreAndRoom(ctx, repository.lawDao)
                }
                // firstOrNull takes a single snapshot of the table. Later inserts do not re-run
                // this warm-up. An empty table skips every step that follows.
                val dbArticles = repository.allArticles.firstOrNull().orEmpty()
                if (dbArticles.isEmpty()) return@launch
                LegalDocumentOfflineCacheManager.getOrBuildArticleMap(dbArticles)
                LegalSearchEngine.prewarmIndex(dbArticles, emptyList())
                LegalDocumentOfflineCacheManager.warmUpFromDatabase(
                    context = appContext,
                    articles = dbArticles,
                    bookPages = emptyList()
                )
                // Popular-query prewarming is the only step that needs a non-null Context. Every
                // earlier step has already run or been skipped by this point.
                if (ctx == null) return@launch
                LegalSearchCacheManager.prewarmPopularLegalQueriesIfNeeded(
                    context = ctx,
                    articles = dbArticles,
                    lawDao = repository.lawDao
                )
            } catch (_: Exception) {
            }
        }
    }

    // Database-driven flows collected on Dispatchers.IO
    val allLawTitles: StateFlow<List<String>> = repository.allLawTitles
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With WhileSubscribed(5000), collection of the repository flow continues for five seconds
     * after the last subscriber leaves, so a quick resubscription reuses the running upstream. A
     * fresh start first emits emptyList until the database answers.
     */
    val allCategories: StateFlow<List<String>> = repository.allCategories
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val starredOrNotedArticles: StateFlow<List<LawArticle>> = repository.starredOrNotedArticles
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Holds one snapshot of every filter. Because it is a data class, distinctUntilChanged on
     * filterParamsFlow compares all six fields by value.
     */
    private data class FilterParams(
        val query: String,
        val matchMode: LegalSearchMatchMode,
        val category: String,
        val law: String,
        val onlyFav: Boolean,
        val onlyFrequentlyAccessed: Boolean
    )

    /**
     * Compares the lists position by position and stops at the first difference. For example,
     * lists of size 3 and 4 return false before any element is read.
     */
    private fun isSameStructure(old: List<LawArticle>, new: List<LawArticle>): Boolean {
        if (old.size != new.size) return false
        for (i in old.indices) {
            val o = old[i]
            val n = new[i]
            if (o.id != n.id || o.isFavorite != n.isFavorite || o.userNote != n.userNote || o.content != n.content) {
                return false
            }
        }
        return true
    }

    /**
     * Re-search only when id, isFavorite, userNote or content changes at some position. Emissions
     * that differ only in other fields, such as lastViewedAt written by selectArticle, are
     * dropped. The same articles in a new order count as a change.
     */
    private val structuralArticlesFlow = repository.allArticles.distinctUntilChanged { old, new -> isSameStructure(old, new) }

    /**
     * Adaptive debounce.
     * — Empty query: 0ms.
     * — Hot cache already holds the exact key: 0ms.
     * — Otherwise: 75ms.
     */
    private fun debounceFor(query: String): Long {
        // An empty query is emitted with no delay, so clearing the search box restores the
        // unfiltered list at once.
        if (query.isEmpty()) return 0L
        // The key reads the current value of each filter flow at the moment the query arrives. It
        // is not built from the values that filterParamsFlow later combines with it.
        val currentKey = LegalSearchCacheManager.buildLawSearchCacheKey(
            rawQuery = query,
            matchMode = _searchMatchMode.value,
            selectedCategory = _selectedCategory.value,
            selectedLaw = _selectedLaw.value,
            onlyFavorites = _showOnlyFavorites.value,
            onlyFrequentlyAccessed = _showOnlyFrequentlyAccessed.value
        )
        // Only a non-null result counts as a hit. An empty map is passed for the articles because
        // only the hit itself matters here, not the resolved list.
        val cachedImmediate = LegalSearchCacheManager.getHotCachedLawSearchResults(
            cacheKey = currentKey,
            articleByIdMap = emptyMap()
        ) != null
        if (cachedImmediate) return 0L
        return 75L
    }

    /**
     * Trimming happens before distinctUntilChanged, so going from "law" to "law " emits nothing
     * and starts no new search. debounce with a lambda applies a separate timeout to each value.
     */
    private val debouncedQueryFlow = _searchQuery
        .map { it.trim() }
        .distinctUntilChanged()
        .debounce { q -> debounceFor(q) }

    /**
     * The two booleans are paired in an inner combine, which keeps the outer call at five flows.
     * The Pair is then destructured in the lambda.
     */
    private val filterParamsFlow = combine(
        debouncedQueryFlow,
        _searchMatchMode,
        _selectedCategory,
        _selectedLaw,
        combine(_showOnlyFavorites, _showOnlyFrequentlyAccessed) { fav, freq -> fav to freq }
    ) { query, matchMode, category, law, (onlyFav, onlyFreq) ->
        FilterParams(query, matchMode, category, law, onlyFav, onlyFreq)
    }.distinctUntilChanged()

    /**
     * Combined, filtered search results, computed on Dispatchers.Default.
     */
    val articles: StateFlow<List<LawArticle>> = combine(
        structuralArticlesFlow,
        filterParamsFlow
    ) { dbArticles, params ->
        dbArticles to params
    }
        .map { (dbArticles, params) ->
            val queryTrim = params.query.trim()
            // Frequently-accessed and empty-query modes always hit the offline-aware path
            if (queryTrim.isBlank() || params.onlyFrequentlyAccessed) {
                // The query and frequently-accessed modes reach this branch with no cache lookup.
                // For example, query "x" with onlyFrequentlyAccessed true searches directly.
                LegalDocumentOfflineCacheManager.mergeAndSearchLawArticlesOfflineAware(
                    liveArticles = dbArticles,
                    rawQuery = params.query,
                    matchMode = params.matchMode,
                    selectedCategory = params.category,
                    selectedLaw = params.law,
                    onlyFavorites = params.onlyFav,
                    onlyFrequentlyAccessed = params.onlyFrequentlyAccessed,
                    lawDao = repository.lawDao
                )
            } else {
                // In-memory cache first, then the Room cache, then a full search.
                val cacheKey = LegalSearchCacheManager.buildLawSearchCacheKey(
                    rawQuery = queryTrim,
                    matchMode = params.matchMode,
                    selectedCategory = params.category,
                    selectedLaw = params.law,
                    onlyFavorites = params.onlyFav,
                    onlyFrequentlyAccessed = false
                )
                // This map lets the cache managers turn cached ids back into LawArticle objects
                // from the current snapshot.
                val articleById = LegalDocumentOfflineCacheManager.getOrBuildArticleMap(dbArticles)
                // The key is built with onlyFrequentlyAccessed=false because this branch runs only
                // when that flag is false. It therefore matches the key built in debounceFor under
                // the same filters.
                val hot = LegalSearchCacheManager.getHotCachedLawSearchResults(cacheKey, articleById)
                // Only a hot hit is recorded here. A Room hit or a full search returns without
                // calling recordLawSearchCacheHitAsync.
                if (hot != null) {
                    // Record the cache hit in the background
                    LegalSearchCacheManager.recordLawSearchCacheHitAsync(cacheKey, repository.lawDao, appContext)
                    hot
                } else {
                    val room = LegalSearchCacheManager.getRoomCachedLawSearchResults(
                        cacheKey = cacheKey,
                        lawDao = repository.lawDao,
                        articleByIdMap = articleById
                    )
                    // The full search runs only when both caches return null.
                    room ?: LegalDocumentOfflineCacheManager.mergeAndSearchLawArticlesOfflineAware(
                        liveArticles = dbArticles,
                        rawQuery = params.query,
                        matchMode = params.matchMode,
                        selectedCategory = params.category,
                        selectedLaw = params.law,
                        onlyFavorites = params.onlyFav,
                        onlyFrequentlyAccessed = params.onlyFrequentlyAccessed,
                        lawDao = repository.lawDao
                    )
                }
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            emptyList()
        )

    /**
     * Every keystroke is stored untrimmed. Trimming and debouncing happen downstream in
     * debouncedQueryFlow.
     */
    fun onSearchQueryChanged(newQuery: String) {
        _searchQuery.value = newQuery
    }

    fun onSearchMatchModeChanged(mode: LegalSearchMatchMode) {
        _searchMatchMode.value = mode
    }

    /**
     * Choosing a specific category resets the law filter to "همه", so at most one of the two is
     * non-default. Choosing "همه" leaves the law filter as it is.
     */
    fun onCategorySelected(category: String) {
        _selectedCategory.value = category
        if (category != "همه") {
            _selectedLaw.value = "همه"
        }
    }

    /**
     * This mirrors onCategorySelected. A specific law resets the category to "همه".
     */
    fun onLawSelected(law: String) {
        _selectedLaw.value = law
        if (law != "همه") {
            _selectedCategory.value = "همه"
        }
    }

    /**
     * Turning favorites on clears the frequently-accessed flag. Turning it off leaves that flag
     * unchanged.
     */
    fun toggleFavoritesFilter() {
        val isFav = !_showOnlyFavorites.value
        _showOnlyFavorites.value = isFav
        if (isFav) {
            _showOnlyFrequentlyAccessed.value = false
        }
    }

    /**
     * Turning frequently-accessed on clears favorites, so the two toggles are never both true.
     */
    fun toggleFrequentlyAccessedFilter() {
        val isFreq = !_showOnlyFrequentlyAccessed.value
        _showOnlyFrequentlyAccessed.value = isFreq
        if (isFreq) {
            _showOnlyFavorites.value = false
        }
    }

    /**
     * Passing null only closes the detail view and records nothing.
     */
    fun selectArticle(article: LawArticle?) {
        _selectedArticleForDetail.value = article
        if (article != null) {
            // The same timestamp goes to the cache manager, on the caller's thread, and to the
            // database write on IO, so both record one view time.
            val now = System.currentTimeMillis()
            LegalDocumentOfflineCacheManager.recordLawArticleAccess(
                context = appContext,
                article = article.copy(lastViewedAt = now),
                incrementAccess = true,
                pinOffline = true
            )
            // Errors from the database write are caught inside this coroutine. The detail state
            // and cache record set above stay in place either way.
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    repository.recordArticleViewed(article.id, now)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * The new value is the inverse of the passed article's flag, not of the stored row. If
     * isFavorite is false, the repository receives true.
     */
    fun toggleFavorite(article: LawArticle) {
        viewModelScope.launch {
            val newFavorite = !article.isFavorite
            // The repository write comes first. If it throws, the cache updates and the detail
            // sync below do not run.
            repository.toggleFavorite(article.id, newFavorite)
            val updatedArticle = article.copy(isFavorite = newFavorite, lastViewedAt = System.currentTimeMillis())
            LegalDocumentOfflineCacheManager.recordLawArticleAccess(
                context = appContext,
                article = updatedArticle,
                incrementAccess = false,
                pinOffline = true
            )
            LegalSearchCacheManager.onArticleUpdated(
                updatedArticle = updatedArticle,
                invalidateAllQueries = false,
                lawDao = repository.lawDao,
                context = appContext
            )
            // The open detail article is updated only when it is the same article, and only
            // isFavorite changes on it.
            if (_selectedArticleForDetail.value?.id == article.id) {
                _selectedArticleForDetail.value = _selectedArticleForDetail.value?.copy(isFavorite = newFavorite)
            }
        }
    }

    /**
     * The database is always updated. The cache managers and detail state are updated only when
     * this article is the one open in detail.
     */
    fun saveUserNote(articleId: Long, note: String) {
        viewModelScope.launch {
            repository.updateUserNote(articleId, note)
            if (_selectedArticleForDetail.value?.id == articleId) {
                val updated = _selectedArticleForDetail.value?.copy(userNote = note)
                _selectedArticleForDetail.value = updated
                if (updated != null) {
                    LegalDocumentOfflineCacheManager.recordLawArticleAccess(
                        context = appContext,
                        article = updated,
                        incrementAccess = false,
                        pinOffline = true
                    )
                    LegalSearchCacheManager.onArticleUpdated(
                        updatedArticle = updated,
                        invalidateAllQueries = false,
                        lawDao = repository.lawDao,
                        context = appContext
                    )
                }
            }
        }
    }

    /**
     * insertArticle's return value decides the stored id. If it returns 42, the copy gets id 42.
     * If it returns 0 or less, the article keeps its own id.
     */
    fun addNewArticle(article: LawArticle) {
        viewModelScope.launch {
            val newId = repository.insertArticle(article)
            val stored = article.copy(id = if (newId > 0L) newId else article.id)
            LegalDocumentOfflineCacheManager.recordLawArticleAccess(
                context = appContext,
                article = stored,
                incrementAccess = true,
                pinOffline = true
            )
            // invalidateAllQueries is true only here, because an insert adds a row rather than editing one.
            LegalSearchCacheManager.onArticleUpdated(
                updatedArticle = stored,
                invalidateAllQueries = true,
                lawDao = repository.lawDao,
                context = appContext
            )
        }
    }

    /**
     * The six values are written one after another, not as one atomic change.
     */
    fun resetFilters() {
        _searchQuery.value = ""
        _searchMatchMode.value = LegalSearchMatchMode.ALL_KEYWORDS
        _selectedCategory.value = "همه"
        _selectedLaw.value = "همه"
        _showOnlyFavorites.value = false
        _showOnlyFrequentlyAccessed.value = false
    }

    /**
     * The factory carries the same repository and optional Context into each LawViewModel it
     * creates.
     */
    class Factory(
        private val repository: LawRepository,
        private val appContext: Context? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts supertypes of LawViewModel, so a request for ViewModel
            // itself gets a LawViewModel. Any unrelated class throws.
            if (modelClass.isAssignableFrom(LawViewModel::class.java)) {
                return LawViewModel(repository, appContext) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
