/*
 * Room access for articles: an observable list with the highest id first, an unordered one-shot
 * list, and insert-or-replace.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ArticleDao {
    @Query("SELECT * FROM articles ORDER BY id DESC")
    fun getAllArticles(): Flow<List<Article>>

    /**
     * There is no ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * FROM articles")
    suspend fun getAllArticlesList(): List<Article>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertArticle(article: Article)
}
