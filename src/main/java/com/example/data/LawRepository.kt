/*
 * Forwards each call to one LawDao method with the same arguments. The shared Flow properties are
 * built once per repository, so every collector reuses the same query, while each parameterized
 * method builds a new Flow per call. Some DAO operations, such as pruneSearchCacheEntries,
 * clearAllArticles and updateArticle, have no wrapper here and are reached only through the public
 * lawDao.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class LawRepository(val lawDao: LawDao) {
    val allArticles: Flow<List<LawArticle>> = lawDao.getAllArticles()
    val allLawTitles: Flow<List<String>> = lawDao.getAllLawTitles()
    val allCategories: Flow<List<String>> = lawDao.getAllCategories()
    val favoriteArticles: Flow<List<LawArticle>> = lawDao.getFavoriteArticles()
    val starredOrNotedArticles: Flow<List<LawArticle>> = lawDao.getStarredOrNotedArticles()
    val popularSearchCacheFlow: Flow<List<LegalSearchCacheEntity>> = lawDao.getPopularSearchCacheEntriesFlow()

    fun getArticlesByLaw(lawTitle: String): Flow<List<LawArticle>> = lawDao.getArticlesByLaw(lawTitle)
    fun getArticlesByCategory(category: String): Flow<List<LawArticle>> = lawDao.getArticlesByCategory(category)
    fun getArticleById(id: Long): Flow<LawArticle?> = lawDao.getArticleById(id)
    suspend fun getArticlesByIds(ids: List<Long>): List<LawArticle> = lawDao.getArticlesByIds(ids)
    fun searchArticles(query: String): Flow<List<LawArticle>> = lawDao.searchArticles(query)
    fun searchArticlesInLaw(lawTitle: String, query: String): Flow<List<LawArticle>> = lawDao.searchArticlesInLaw(lawTitle, query)
    fun searchArticlesInCategory(category: String, query: String): Flow<List<LawArticle>> = lawDao.searchArticlesInCategory(category, query)
    suspend fun getSearchCacheEntry(cacheKey: String): LegalSearchCacheEntity? = lawDao.getSearchCacheEntry(cacheKey)
    suspend fun upsertSearchCacheEntry(entry: LegalSearchCacheEntity) = lawDao.upsertSearchCacheEntry(entry)
    /**
     * The default timestamp is read at each call, not when the repository is created.
     */
    suspend fun incrementSearchCacheHit(cacheKey: String, timestamp: Long = System.currentTimeMillis()) = lawDao.incrementSearchCacheHit(cacheKey, timestamp)
    suspend fun getPopularSearchCacheEntries(limit: Int = 50): List<LegalSearchCacheEntity> = lawDao.getPopularSearchCacheEntries(limit)
    suspend fun clearSearchCacheEntries() = lawDao.clearSearchCacheEntries()

    /**
     * Sets, rather than flips, the favorite flag.
     */
    suspend fun toggleFavorite(id: Long, isFav: Boolean) = lawDao.toggleFavorite(id, isFav)
    suspend fun updateUserNote(id: Long, note: String) = lawDao.updateUserNote(id, note)
    /**
     * Stamping lastViewedAt here moves an article to the front of getFrequentlyAccessedArticles
     * and of starredOrNotedArticles.
     */
    suspend fun recordArticleViewed(id: Long, timestamp: Long = System.currentTimeMillis()) = lawDao.updateLastViewedAt(id, timestamp)
    fun getFrequentlyAccessedArticles(limit: Int = 40): Flow<List<LawArticle>> = lawDao.getFrequentlyAccessedArticles(limit)
    /**
     * Returns the new row id, or the same id when an existing row is replaced.
     */
    suspend fun insertArticle(article: LawArticle): Long = lawDao.insertArticle(article)
    suspend fun insertArticles(articles: List<LawArticle>) = lawDao.insertArticles(articles)
    suspend fun deleteArticle(article: LawArticle) = lawDao.deleteArticle(article)
    suspend fun getArticlesCount(): Int = lawDao.getArticlesCount()
}
