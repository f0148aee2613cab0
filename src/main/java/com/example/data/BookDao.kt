/*
 * Room queries over books and their pages in book_pages, linked through bookId. Flow queries
 * re-emit whenever the tables they read change, while suspend queries return a single snapshot.
 * Text search wraps the query in % wildcards, so it matches substrings anywhere. SQLite LIKE
 * ignores case only for ASCII letters, so other letters must match exactly.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    @Query("SELECT * FROM books ORDER BY id ASC")
    fun getAllBooks(): Flow<List<Book>>

    @Query("SELECT * FROM books ORDER BY id ASC")
    suspend fun getAllBooksList(): List<Book>

    @Query("SELECT * FROM book_pages ORDER BY bookId ASC, pageNumber ASC")
    fun getAllBookPages(): Flow<List<BookPage>>

    @Query("SELECT * FROM book_pages WHERE bookId = :bookId ORDER BY pageNumber ASC")
    fun getPagesForBook(bookId: Long): Flow<List<BookPage>>

    @Query("SELECT * FROM book_pages WHERE bookId = :bookId ORDER BY pageNumber ASC")
    suspend fun getPagesListForBook(bookId: Long): List<BookPage>

    @Query("SELECT COUNT(*) FROM book_pages WHERE bookId = :bookId")
    suspend fun getPageCountForBook(bookId: Long): Int

    /**
     * A page matches when its own content or its book's title contains the query, so a title match
     * returns every page of that book. The aliases fill the BookPageSearchResult fields, and the
     * inner join drops pages whose bookId has no book.
     */
    @Query("""
        SELECT bp.bookId, b.title as bookTitle, b.filePath as bookFilePath, b.isAsset as isAsset, 
               bp.pageNumber, bp.content 
        FROM book_pages bp
        INNER JOIN books b ON bp.bookId = b.id
        WHERE (bp.content LIKE '%' || :query || '%') OR (b.title LIKE '%' || :query || '%')
        ORDER BY b.id ASC, bp.pageNumber ASC
    """)
    fun searchPagesWithBookInfo(query: String): Flow<List<BookPageSearchResult>>

    /**
     * Same projection with no filter: every page of every book, in book order and then page order.
     */
    @Query("""
        SELECT bp.bookId, b.title as bookTitle, b.filePath as bookFilePath, b.isAsset as isAsset, 
               bp.pageNumber, bp.content 
        FROM book_pages bp
        INNER JOIN books b ON bp.bookId = b.id
        ORDER BY b.id ASC, bp.pageNumber ASC
    """)
    fun getAllSearchableBookPages(): Flow<List<BookPageSearchResult>>

    @Query("""
        SELECT bp.bookId, b.title as bookTitle, b.filePath as bookFilePath, b.isAsset as isAsset, 
               bp.pageNumber, bp.content 
        FROM book_pages bp
        INNER JOIN books b ON bp.bookId = b.id
        WHERE bp.bookId = :bookId
        ORDER BY bp.pageNumber ASC
    """)
    fun getSearchablePagesForBook(bookId: Long): Flow<List<BookPageSearchResult>>

    @Query("SELECT * FROM book_pages WHERE bookId = :bookId AND (content LIKE '%' || :query || '%') ORDER BY pageNumber ASC")
    suspend fun searchInsideBook(bookId: Long, query: String): List<BookPage>

    /**
     * The subquery collapses many matching pages into one id, so each book appears once, whether
     * it matched by title, by content or by both.
     */
    @Query("SELECT * FROM books WHERE title LIKE '%' || :query || '%' OR id IN (SELECT DISTINCT bookId FROM book_pages WHERE content LIKE '%' || :query || '%') ORDER BY id ASC")
    fun searchBooksWithContent(query: String): Flow<List<Book>>

    /**
     * On an id clash, REPLACE deletes the old row and inserts the new one. The returned row id is
     * the generated key when id is 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBook(book: Book): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookPage(page: BookPage)

    /**
     * Pages with id 0 each get a fresh key, so inserting the same list again adds duplicates
     * rather than replacing pages.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookPages(pages: List<BookPage>)
}
