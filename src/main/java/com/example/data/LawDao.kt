/*
 * Room queries over law_articles and legal_search_cache, in two forms: Flow methods that re-emit
 * whenever the table changes, and suspend methods that return one snapshot. Every text filter is a
 * substring LIKE match, so an empty argument matches all rows, and % or _ inside an argument act
 * as wildcards. Writes either replace whole rows or set single columns by id. Cache entries are
 * ranked by hitCount, then lastAccessedAt, both when popular entries are read and when the table
 * is pruned.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LawDao {
    /**
     * Sorts by the numeric articleNumberInt rather than the articleNumber text, so article 10
     * follows article 9 instead of landing between 1 and 2.
     */
    @Query("SELECT * FROM law_articles ORDER BY lawTitle, articleNumberInt")
    fun getAllArticles(): Flow<List<LawArticle>>

    @Query("SELECT * FROM law_articles ORDER BY lawTitle, articleNumberInt")
    suspend fun getAllArticlesList(): List<LawArticle>

    /**
     * There is no ORDER BY, so titles come back in whatever order SQLite produces.
     */
    @Query("SELECT DISTINCT lawTitle FROM law_articles")
    fun getAllLawTitles(): Flow<List<String>>

    @Query("SELECT DISTINCT category FROM law_articles")
    fun getAllCategories(): Flow<List<String>>

    /**
     * Any law whose title contains the argument is included, and rows from several such laws are
     * ordered only by article number, so they interleave.
     */
    @Query("SELECT * FROM law_articles WHERE lawTitle LIKE '%' || :lawTitle || '%' ORDER BY articleNumberInt")
    fun getArticlesByLaw(lawTitle: String): Flow<List<LawArticle>>

    @Query("SELECT * FROM law_articles WHERE category LIKE '%' || :category || '%' ORDER BY lawTitle, articleNumberInt")
    fun getArticlesByCategory(category: String): Flow<List<LawArticle>>

    /**
     * Emits null while no row has this id, for example after the article is deleted.
     */
    @Query("SELECT * FROM law_articles WHERE id = :id")
    fun getArticleById(id: Long): Flow<LawArticle?>

    @Query("SELECT * FROM law_articles WHERE id IN (:ids)")
    suspend fun getArticlesByIds(ids: List<Long>): List<LawArticle>

    /**
     * Matches the query against seven text columns; a row appears once even when several of them
     * match.
     */
    @Query("""
        SELECT * FROM law_articles 
        WHERE lawTitle LIKE '%' || :query || '%' 
           OR articleNumber LIKE '%' || :query || '%' 
           OR title LIKE '%' || :query || '%' 
           OR content LIKE '%' || :query || '%'
           OR tags LIKE '%' || :query || '%'
           OR userNote LIKE '%' || :query || '%'
           OR chapter LIKE '%' || :query || '%'
        ORDER BY articleNumberInt
    """)
    fun searchArticles(query: String): Flow<List<LawArticle>>

    @Query("""
        SELECT * FROM law_articles 
        WHERE lawTitle LIKE '%' || :query || '%' 
           OR articleNumber LIKE '%' || :query || '%' 
           OR title LIKE '%' || :query || '%' 
           OR content LIKE '%' || :query || '%'
           OR tags LIKE '%' || :query || '%'
           OR userNote LIKE '%' || :query || '%'
           OR chapter LIKE '%' || :query || '%'
        ORDER BY articleNumberInt
    """)
    suspend fun searchArticlesList(query: String): List<LawArticle>

    /**
     * lawTitle is the scope filter here, not a searched column; the query still spans the other
     * six columns.
     */
    @Query("""
        SELECT * FROM law_articles 
        WHERE lawTitle LIKE '%' || :lawTitle || '%'
        AND (articleNumber LIKE '%' || :query || '%' 
           OR title LIKE '%' || :query || '%' 
           OR content LIKE '%' || :query || '%'
           OR tags LIKE '%' || :query || '%'
           OR userNote LIKE '%' || :query || '%'
           OR chapter LIKE '%' || :query || '%')
        ORDER BY articleNumberInt
    """)
    fun searchArticlesInLaw(lawTitle: String, query: String): Flow<List<LawArticle>>

    /**
     * Unlike the law-scoped search, lawTitle is one of the searched columns, and results are
     * grouped by law.
     */
    @Query("""
        SELECT * FROM law_articles 
        WHERE category LIKE '%' || :category || '%'
        AND (lawTitle LIKE '%' || :query || '%'
           OR articleNumber LIKE '%' || :query || '%' 
           OR title LIKE '%' || :query || '%' 
           OR content LIKE '%' || :query || '%'
           OR tags LIKE '%' || :query || '%'
           OR userNote LIKE '%' || :query || '%'
           OR chapter LIKE '%' || :query || '%')
        ORDER BY lawTitle, articleNumberInt
    """)
    fun searchArticlesInCategory(category: String, query: String): Flow<List<LawArticle>>

    /**
     * With REPLACE, an article whose id already exists is deleted and reinserted, and an id of 0
     * creates a new row; the returned value is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertArticle(article: LawArticle): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertArticles(articles: List<LawArticle>)

    @Update
    suspend fun updateArticle(article: LawArticle)

    /**
     * Sets the flag to isFav rather than flipping it, so the caller supplies the new value.
     */
    @Query("UPDATE law_articles SET isFavorite = :isFav WHERE id = :id")
    suspend fun toggleFavorite(id: Long, isFav: Boolean)

    @Query("UPDATE law_articles SET userNote = :note WHERE id = :id")
    suspend fun updateUserNote(id: Long, note: String)

    @Query("UPDATE law_articles SET lastViewedAt = :timestamp WHERE id = :id")
    suspend fun updateLastViewedAt(id: Long, timestamp: Long)

    @Delete
    suspend fun deleteArticle(article: LawArticle)

    @Query("DELETE FROM law_articles")
    suspend fun clearAllArticles()

    /**
     * Newest-viewed first; never-viewed rows keep lastViewedAt 0 and sort last, highest id first.
     */
    @Query("SELECT * FROM law_articles WHERE isFavorite = 1 OR userNote != '' ORDER BY lastViewedAt DESC, id DESC")
    fun getStarredOrNotedArticles(): Flow<List<LawArticle>>

    @Query("SELECT * FROM law_articles WHERE isFavorite = 1 ORDER BY articleNumberInt")
    fun getFavoriteArticles(): Flow<List<LawArticle>>

    /**
     * Fills the limit with recently viewed articles, then never-viewed ones by descending id: with
     * 5 viewed and limit 40, those 5 come first, followed by the 35 highest-id unviewed rows.
     */
    @Query("SELECT * FROM law_articles ORDER BY COALESCE(lastViewedAt, 0) DESC, id DESC LIMIT :limit")
    fun getFrequentlyAccessedArticles(limit: Int = 40): Flow<List<LawArticle>>

    @Query("SELECT COUNT(*) FROM law_articles")
    suspend fun getArticlesCount(): Int

    @Query("SELECT * FROM legal_search_cache WHERE cacheKey = :cacheKey")
    suspend fun getSearchCacheEntry(cacheKey: String): LegalSearchCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSearchCacheEntry(entry: LegalSearchCacheEntity)

    /**
     * Changes nothing if the key is absent; the default timestamp is taken at call time.
     */
    @Query("UPDATE legal_search_cache SET hitCount = hitCount + 1, lastAccessedAt = :timestamp WHERE cacheKey = :cacheKey")
    suspend fun incrementSearchCacheHit(cacheKey: String, timestamp: Long = System.currentTimeMillis())

    @Query("SELECT * FROM legal_search_cache ORDER BY hitCount DESC, lastAccessedAt DESC LIMIT :limit")
    suspend fun getPopularSearchCacheEntries(limit: Int = 50): List<LegalSearchCacheEntity>

    @Query("SELECT * FROM legal_search_cache ORDER BY hitCount DESC, lastAccessedAt DESC LIMIT :limit")
    fun getPopularSearchCacheEntriesFlow(limit: Int = 30): Flow<List<LegalSearchCacheEntity>>

    @Query("DELETE FROM legal_search_cache")
    suspend fun clearSearchCacheEntries()

    /**
     * Keeps the keepLimit best-ranked entries, using the same order as the popular reads, and
     * deletes the rest: 300 entries with keepLimit 250 lose the 50 lowest-ranked.
     */
    @Query("DELETE FROM legal_search_cache WHERE cacheKey NOT IN (SELECT cacheKey FROM legal_search_cache ORDER BY hitCount DESC, lastAccessedAt DESC LIMIT :keepLimit)")
    suspend fun pruneSearchCacheEntries(keepLimit: Int = 250)
}
