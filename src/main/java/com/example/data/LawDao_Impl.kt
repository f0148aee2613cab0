/*
 * Runs the SQL behind LawDao against a RoomDatabase, covering two tables: law_articles and
 * legal_search_cache. Every write runs inside a read-write transaction through performSuspending,
 * either through one of four adapter objects built once in init or through a prepared UPDATE or
 * DELETE. One-shot reads use read-only performSuspending. Observable reads use createFlow, which
 * re-runs the query whenever Room marks the named table as changed. Each read prepares a
 * statement, binds arguments by 1-based position, looks up column indexes by name, maps each row
 * into a LawArticle or LegalSearchCacheEntity, and closes the statement in a finally block. The
 * top-level bindLawArticle defines one column order that insert and update both use.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the database plus one adapter per write shape; each adapter class below defines only a SQL
 * string and a bind step, so a single instance of each serves every call on this DAO.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class LawDao_Impl(
  __db: RoomDatabase,
) : LawDao {
  /**
   * Every method runs its statements on this database, and the flows built with createFlow watch
   * its tables, so writes made through this DAO wake observers of the same table.
   */
  private val __db: RoomDatabase

  /**
   * Used by insertArticle and insertArticles; its SQL is INSERT OR REPLACE, so an article whose id
   * matches a stored row overwrites that row instead of failing.
   */
  private val __insertAdapterOfLawArticle: EntityInsertAdapter<LawArticle>

  /**
   * Used only by upsertSearchCacheEntry; a replacement writes every column of the cache row,
   * hitCount included, from the entity passed in.
   */
  private val __insertAdapterOfLegalSearchCacheEntity: EntityInsertAdapter<LegalSearchCacheEntity>

  /**
   * Matches on id alone, so only the key of the passed article decides which row goes.
   */
  private val __deleteAdapterOfLawArticle: EntityDeleteOrUpdateAdapter<LawArticle>

  /**
   * Writes all fourteen columns of the row whose id equals the article's id.
   */
  private val __updateAdapterOfLawArticle: EntityDeleteOrUpdateAdapter<LawArticle>

  /**
   * The database is stored first, then the four adapters are built once per DAO instance and
   * reused for every later write.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLawArticle = LawArticleInsertAdapter()
    this.__insertAdapterOfLegalSearchCacheEntity = LegalSearchCacheEntityInsertAdapter()
    this.__deleteAdapterOfLawArticle = LawArticleDeleteAdapter()
    this.__updateAdapterOfLawArticle = LawArticleUpdateAdapter()
  }

  /**
   * Runs with read-only false and transaction true. Returns the rowid SQLite reports for the
   * inserted row. An article with id 0 gets a fresh key, usually one past the largest existing
   * key, for example 57 when the highest is 56. An article with id 12 returns 12 and replaces any
   * earlier row 12.
   */
  public override suspend fun insertArticle(article: LawArticle): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLawArticle.insertAndReturnId(_connection, article)
    _result
  }

  /**
   * All rows go in within one transaction, so an exception on any article rolls back the whole
   * batch, and an empty list writes nothing. Because of OR REPLACE, two articles with the same
   * nonzero id in one list leave only the one written last.
   */
  public override suspend fun insertArticles(articles: List<LawArticle>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLawArticle.insert(_connection, articles)
  }

  /**
   * Replaces the whole cache row that has the same cacheKey. Upserting an entry that carries
   * hitCount 0 resets a counter that incrementSearchCacheHit had raised to, say, 7.
   */
  public override suspend fun upsertSearchCacheEntry(entry: LegalSearchCacheEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLegalSearchCacheEntity.insert(_connection, entry)
  }

  /**
   * Deleting an article whose id has no stored row changes nothing and raises no error.
   */
  public override suspend fun deleteArticle(article: LawArticle): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfLawArticle.handle(_connection, article)
  }

  /**
   * Updating an article whose id has no stored row changes nothing; unlike insertArticle, it never
   * creates a row.
   */
  public override suspend fun updateArticle(article: LawArticle): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfLawArticle.handle(_connection, article)
  }

  /**
   * Emits the full table as a list, then emits a fresh list after any write to law_articles,
   * including writes made through this DAO's own update methods.
   */
  public override fun getAllArticles(): Flow<List<LawArticle>> {
    // Sorting by the integer articleNumberInt puts article 2 before article 10 within a law, which
    // a text sort of articleNumber would reverse. The id column breaks remaining ties, so rows
    // with equal numbers keep a fixed order from one emission to the next.
    val _sql: String = "SELECT * FROM law_articles ORDER BY lawTitle ASC, articleNumberInt ASC, id ASC"
    // The false argument means the query is not wrapped in a transaction. The table array is what
    // the flow listens to, so a query that also read another table would need that name added
    // here.
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when a column lookup or a row read throws.
      try {
        // Each index is looked up by name once per run, not once per row. A missing column throws
        // before any row is read, so a renamed column fails loudly instead of reading the wrong
        // slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          // Stored as a 64-bit integer and narrowed with toInt, which keeps only the low 32 bits;
          // a stored 4294967298 would read back as 2.
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          // Any nonzero stored value counts as a favorite, so a stored 2 reads as true;
          // bindLawArticle itself only writes 1 or 0.
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          // Arguments are positional, so their order must follow LawArticle's constructor.
          // Swapping two String columns here would still compile and would put data in the wrong
          // fields.
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Releases the prepared statement; createFlow prepares a fresh one on each re-run.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getAllArticles with the same SQL and order. It runs read-only (true)
   * outside a transaction (false) and returns once instead of observing.
   */
  public override suspend fun getAllArticlesList(): List<LawArticle> {
    val _sql: String = "SELECT * FROM law_articles ORDER BY lawTitle ASC, articleNumberInt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        // Every call builds a new list from the current rows; nothing is kept between calls.
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search over four columns, capped at 10 rows. The SQL has no ORDER BY, so which ten
   * rows come back, and in what order, is whatever SQLite's scan produces.
   */
  public override suspend fun searchArticlesList(query: String): List<LawArticle> {
    // The query sits between two '%' wildcards, so 'tax' also matches 'syntax'. An empty query
    // becomes '%%' and matches every row with non-null text in those columns. A '%' or '_' typed
    // by the user acts as a wildcard, not as a literal character.
    val _sql: String = """
        SELECT * FROM law_articles 
        WHERE content LIKE '%' || ? || '%' 
           OR lawTitle LIKE '%' || ? || '%' 
           OR articleNumber LIKE '%' || ? || '%'
           OR title LIKE '%' || ? || '%'
        LIMIT 10
    """
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each ? is a separate parameter, so the same text is bound four times at positions 1 to
        // 4. A placeholder left unbound is NULL in SQLite, and a LIKE against a pattern built from
        // NULL is never true, so that term would match nothing.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exact equality on lawTitle with no wildcards, unlike the LIKE searches, so a title that
   * differs by a single space returns an empty list.
   */
  public override fun getArticlesByLaw(lawTitle: String): Flow<List<LawArticle>> {
    // ORDER BY omits lawTitle because every returned row shares the one title.
    val _sql: String = "SELECT * FROM law_articles WHERE lawTitle = ? ORDER BY articleNumberInt ASC, id ASC"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The law title is the only placeholder, at position 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lawTitle)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as getArticlesByLaw but filtered on category. It sorts by law first because one
   * category can span several laws.
   */
  public override fun getArticlesByCategory(category: String): Flow<List<LawArticle>> {
    val _sql: String = "SELECT * FROM law_articles WHERE category = ? ORDER BY lawTitle ASC, articleNumberInt ASC, id ASC"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The category is the only placeholder, at position 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The filter compares with exactly 1. bindLawArticle and toggleFavorite both write 1 for true,
   * which keeps this filter in step with the nonzero test used when mapping rows.
   */
  public override fun getFavoriteArticles(): Flow<List<LawArticle>> {
    val _sql: String = "SELECT * FROM law_articles WHERE isFavorite = 1 ORDER BY lawTitle ASC, articleNumberInt ASC, id ASC"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A note made only of spaces trims to '' and does not qualify. A NULL userNote makes the
   * comparison NULL, which also leaves the row out unless it is a favorite.
   */
  public override fun getStarredOrNotedArticles(): Flow<List<LawArticle>> {
    val _sql: String = "SELECT * FROM law_articles WHERE isFavorite = 1 OR TRIM(userNote) != '' ORDER BY lawTitle ASC, articleNumberInt ASC, id ASC"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The flow emits null when no row has this id, and it turns to null after the row is deleted.
   * Room watches the whole table, so any write to law_articles re-runs this query even when this
   * row did not change.
   */
  public override fun getArticleById(id: Long): Flow<LawArticle?> {
    // LIMIT 1 together with the single step below means at most one row is read.
    val _sql: String = "SELECT * FROM law_articles WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: LawArticle?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _result = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
        } else {
          // No row with this id, so the flow emits null rather than throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The broadest search: seven columns in WHERE, then a relevance rank in ORDER BY. It follows the
   * same substring and wildcard rules as searchArticlesList but has no row cap.
   */
  public override fun searchArticles(query: String): Flow<List<LawArticle>> {
    // CASE takes the first WHEN that holds. Take the query '12'. An articleNumber exactly '12', or
    // exactly the literal prefix in the SQL followed by '12', ranks 1. An articleNumber of '112'
    // ranks 2. A row reaching the CASE only through its title ranks 3, and through lawTitle ranks
    // 4. A row matched only by content, chapter, note or tags ranks 5. Within a rank, rows sort by
    // lawTitle and then articleNumberInt.
    val _sql: String = """
        SELECT * FROM law_articles 
        WHERE content LIKE '%' || ? || '%' 
           OR lawTitle LIKE '%' || ? || '%' 
           OR articleNumber LIKE '%' || ? || '%'
           OR title LIKE '%' || ? || '%'
           OR chapter LIKE '%' || ? || '%'
           OR note LIKE '%' || ? || '%'
           OR tags LIKE '%' || ? || '%'
        ORDER BY 
           CASE 
               WHEN articleNumber = ? OR articleNumber = 'ماده ' || ? THEN 1
               WHEN articleNumber LIKE '%' || ? || '%' THEN 2
               WHEN title LIKE '%' || ? || '%' THEN 3
               WHEN lawTitle LIKE '%' || ? || '%' THEN 4
               ELSE 5
           END,
           lawTitle ASC,
           articleNumberInt ASC
    """
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There are twelve placeholders: positions 1 to 7 feed the WHERE terms and positions 8 to
        // 12 feed the CASE branches. Every position gets the same query text, so their order does
        // not matter, but the bind count must equal the number of ? marks.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        _argIndex = 7
        _stmt.bindText(_argIndex, query)
        _argIndex = 8
        _stmt.bindText(_argIndex, query)
        _argIndex = 9
        _stmt.bindText(_argIndex, query)
        _argIndex = 10
        _stmt.bindText(_argIndex, query)
        _argIndex = 11
        _stmt.bindText(_argIndex, query)
        _argIndex = 12
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Limits results to one law by exact title and searches five columns. Neither lawTitle nor
   * chapter is searched here, so a query found only in a chapter heading returns nothing from this
   * method while searchArticles would find it.
   */
  public override fun searchArticlesInLaw(lawTitle: String, query: String): Flow<List<LawArticle>> {
    // The parentheses group the OR chain. Without them, AND would bind only to the first LIKE, and
    // rows from other laws could match through the later terms. Rows with the same
    // articleNumberInt have no further sort key.
    val _sql: String = """
        SELECT * FROM law_articles 
        WHERE lawTitle = ? 
          AND (content LIKE '%' || ? || '%' 
            OR articleNumber LIKE '%' || ? || '%'
            OR title LIKE '%' || ? || '%'
            OR note LIKE '%' || ? || '%'
            OR tags LIKE '%' || ? || '%')
        ORDER BY articleNumberInt ASC
    """
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Position 1 is the law title and positions 2 to 6 are the query. Unlike the searches that
        // bind only the query, mixing these up would filter by the wrong value.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lawTitle)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like searchArticlesInLaw but filtered on category, and it also searches lawTitle: six query
   * columns, with chapter left out.
   */
  public override fun searchArticlesInCategory(category: String, query: String): Flow<List<LawArticle>> {
    // The same grouping rule applies: the parentheses keep the category filter applied to every OR
    // term.
    val _sql: String = """
        SELECT * FROM law_articles 
        WHERE category = ? 
          AND (content LIKE '%' || ? || '%' 
            OR lawTitle LIKE '%' || ? || '%' 
            OR articleNumber LIKE '%' || ? || '%'
            OR title LIKE '%' || ? || '%'
            OR note LIKE '%' || ? || '%'
            OR tags LIKE '%' || ? || '%')
        ORDER BY lawTitle ASC, articleNumberInt ASC
    """
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Position 1 is the category and positions 2 to 7 are the query.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        _argIndex = 7
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT collapses repeats, so a law with 300 articles contributes one entry. The flow
   * re-emits on every article write, even when the set of titles is unchanged.
   */
  public override fun getAllLawTitles(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT lawTitle FROM law_articles ORDER BY lawTitle ASC"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so index 0 is read directly without a name lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One entry per distinct category, sorted by text order; like getAllLawTitles, it re-emits after
   * any article write.
   */
  public override fun getAllCategories(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT category FROM law_articles ORDER BY category ASC"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Single selected column, read at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, which is 0 for an empty table; the else branch is only
   * a fallback that also gives 0.
   */
  public override suspend fun getArticlesCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM law_articles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is narrowed to Int the same way as the other integer columns.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows viewed at least once or marked as favorite, newest view first. A favorite never
   * viewed has lastViewedAt 0 and sorts after every viewed row, and id orders rows that share a
   * timestamp. SQLite treats a negative LIMIT as no limit and 0 as none, so limit -1 returns every
   * qualifying row.
   */
  public override fun getFrequentlyAccessedArticles(limit: Int): Flow<List<LawArticle>> {
    val _sql: String = "SELECT * FROM law_articles WHERE lastViewedAt > 0 OR isFavorite = 1 ORDER BY lastViewedAt DESC, id ASC LIMIT ?"
    return createFlow(__db, false, arrayOf("law_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int limit is widened to Long for binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds its SQL on each call because the IN list length depends on ids.size; three ids give 'id
   * IN (?,?,?)'. There is no ORDER BY, so rows come back in SQLite's order, not the order of ids.
   * A repeated id still yields its row once because IN tests membership, and unknown ids are
   * skipped.
   */
  public override suspend fun getArticlesByIds(ids: List<Long>): List<LawArticle> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM law_articles WHERE id IN (")
    val _inputSize: Int = ids.size
    // Writes ids.size comma-separated '?' marks. For an empty list the SQL ends in 'IN ()', which
    // SQLite accepts and which matches no row, so the result is an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL text is fixed before the database call. The bind loop below produces exactly as many
    // binds as placeholders because both come from the same list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in list order at positions 1 to n, moving the position on after each one.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLawTitle: Int = getColumnIndexOrThrow(_stmt, "lawTitle")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfArticleNumber: Int = getColumnIndexOrThrow(_stmt, "articleNumber")
        val _columnIndexOfArticleNumberInt: Int = getColumnIndexOrThrow(_stmt, "articleNumberInt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUserNote: Int = getColumnIndexOrThrow(_stmt, "userNote")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastViewedAt: Int = getColumnIndexOrThrow(_stmt, "lastViewedAt")
        val _result: MutableList<LawArticle> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: LawArticle
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLawTitle: String
          _tmpLawTitle = _stmt.getText(_columnIndexOfLawTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpChapter: String
          _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpArticleNumber: String
          _tmpArticleNumber = _stmt.getText(_columnIndexOfArticleNumber)
          val _tmpArticleNumberInt: Int
          _tmpArticleNumberInt = _stmt.getLong(_columnIndexOfArticleNumberInt).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUserNote: String
          _tmpUserNote = _stmt.getText(_columnIndexOfUserNote)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpLastViewedAt: Long
          _tmpLastViewedAt = _stmt.getLong(_columnIndexOfLastViewedAt)
          _item_1 = LawArticle(_tmpId,_tmpLawTitle,_tmpCategory,_tmpChapter,_tmpSection,_tmpArticleNumber,_tmpArticleNumberInt,_tmpTitle,_tmpContent,_tmpNote,_tmpIsFavorite,_tmpUserNote,_tmpTags,_tmpLastViewedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exact lookup by cacheKey that returns null when the key is absent. Reading does not change
   * hitCount or lastAccessedAt; only incrementSearchCacheHit does.
   */
  public override suspend fun getSearchCacheEntry(cacheKey: String): LegalSearchCacheEntity? {
    val _sql: String = "SELECT * FROM legal_search_cache WHERE cacheKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is the only placeholder.
        _stmt.bindText(_argIndex, cacheKey)
        // Cache rows have their own twelve column names, resolved by name in the same way as
        // article columns.
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfRawQuery: Int = getColumnIndexOrThrow(_stmt, "rawQuery")
        val _columnIndexOfNormalizedQuery: Int = getColumnIndexOrThrow(_stmt, "normalizedQuery")
        val _columnIndexOfMatchMode: Int = getColumnIndexOrThrow(_stmt, "matchMode")
        val _columnIndexOfSelectedCategory: Int = getColumnIndexOrThrow(_stmt, "selectedCategory")
        val _columnIndexOfSelectedLaw: Int = getColumnIndexOrThrow(_stmt, "selectedLaw")
        val _columnIndexOfOnlyFavorites: Int = getColumnIndexOrThrow(_stmt, "onlyFavorites")
        val _columnIndexOfResultIdsCsv: Int = getColumnIndexOrThrow(_stmt, "resultIdsCsv")
        val _columnIndexOfResultSnapshotsJson: Int = getColumnIndexOrThrow(_stmt, "resultSnapshotsJson")
        val _columnIndexOfResultCount: Int = getColumnIndexOrThrow(_stmt, "resultCount")
        val _columnIndexOfHitCount: Int = getColumnIndexOrThrow(_stmt, "hitCount")
        val _columnIndexOfLastAccessedAt: Int = getColumnIndexOrThrow(_stmt, "lastAccessedAt")
        val _result: LegalSearchCacheEntity?
        if (_stmt.step()) {
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpRawQuery: String
          _tmpRawQuery = _stmt.getText(_columnIndexOfRawQuery)
          val _tmpNormalizedQuery: String
          _tmpNormalizedQuery = _stmt.getText(_columnIndexOfNormalizedQuery)
          val _tmpMatchMode: String
          _tmpMatchMode = _stmt.getText(_columnIndexOfMatchMode)
          val _tmpSelectedCategory: String
          _tmpSelectedCategory = _stmt.getText(_columnIndexOfSelectedCategory)
          val _tmpSelectedLaw: String
          _tmpSelectedLaw = _stmt.getText(_columnIndexOfSelectedLaw)
          val _tmpOnlyFavorites: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOnlyFavorites).toInt()
          // Stored as an integer; any nonzero value reads as true, matching the 1/0 written by the
          // cache insert adapter.
          _tmpOnlyFavorites = _tmp != 0
          val _tmpResultIdsCsv: String
          _tmpResultIdsCsv = _stmt.getText(_columnIndexOfResultIdsCsv)
          val _tmpResultSnapshotsJson: String
          _tmpResultSnapshotsJson = _stmt.getText(_columnIndexOfResultSnapshotsJson)
          val _tmpResultCount: Int
          _tmpResultCount = _stmt.getLong(_columnIndexOfResultCount).toInt()
          val _tmpHitCount: Int
          _tmpHitCount = _stmt.getLong(_columnIndexOfHitCount).toInt()
          val _tmpLastAccessedAt: Long
          _tmpLastAccessedAt = _stmt.getLong(_columnIndexOfLastAccessedAt)
          // Positional arguments must follow LegalSearchCacheEntity's constructor order.
          _result = LegalSearchCacheEntity(_tmpCacheKey,_tmpRawQuery,_tmpNormalizedQuery,_tmpMatchMode,_tmpSelectedCategory,_tmpSelectedLaw,_tmpOnlyFavorites,_tmpResultIdsCsv,_tmpResultSnapshotsJson,_tmpResultCount,_tmpHitCount,_tmpLastAccessedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Highest hitCount first, and among equal counts the most recently accessed first. This is the
   * same ordering pruneSearchCacheEntries uses to decide which rows survive.
   */
  public override suspend fun getPopularSearchCacheEntries(limit: Int): List<LegalSearchCacheEntity> {
    val _sql: String = "SELECT * FROM legal_search_cache ORDER BY hitCount DESC, lastAccessedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A limit of 0 returns an empty list; a negative one returns every entry.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfRawQuery: Int = getColumnIndexOrThrow(_stmt, "rawQuery")
        val _columnIndexOfNormalizedQuery: Int = getColumnIndexOrThrow(_stmt, "normalizedQuery")
        val _columnIndexOfMatchMode: Int = getColumnIndexOrThrow(_stmt, "matchMode")
        val _columnIndexOfSelectedCategory: Int = getColumnIndexOrThrow(_stmt, "selectedCategory")
        val _columnIndexOfSelectedLaw: Int = getColumnIndexOrThrow(_stmt, "selectedLaw")
        val _columnIndexOfOnlyFavorites: Int = getColumnIndexOrThrow(_stmt, "onlyFavorites")
        val _columnIndexOfResultIdsCsv: Int = getColumnIndexOrThrow(_stmt, "resultIdsCsv")
        val _columnIndexOfResultSnapshotsJson: Int = getColumnIndexOrThrow(_stmt, "resultSnapshotsJson")
        val _columnIndexOfResultCount: Int = getColumnIndexOrThrow(_stmt, "resultCount")
        val _columnIndexOfHitCount: Int = getColumnIndexOrThrow(_stmt, "hitCount")
        val _columnIndexOfLastAccessedAt: Int = getColumnIndexOrThrow(_stmt, "lastAccessedAt")
        val _result: MutableList<LegalSearchCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LegalSearchCacheEntity
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpRawQuery: String
          _tmpRawQuery = _stmt.getText(_columnIndexOfRawQuery)
          val _tmpNormalizedQuery: String
          _tmpNormalizedQuery = _stmt.getText(_columnIndexOfNormalizedQuery)
          val _tmpMatchMode: String
          _tmpMatchMode = _stmt.getText(_columnIndexOfMatchMode)
          val _tmpSelectedCategory: String
          _tmpSelectedCategory = _stmt.getText(_columnIndexOfSelectedCategory)
          val _tmpSelectedLaw: String
          _tmpSelectedLaw = _stmt.getText(_columnIndexOfSelectedLaw)
          val _tmpOnlyFavorites: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOnlyFavorites).toInt()
          _tmpOnlyFavorites = _tmp != 0
          val _tmpResultIdsCsv: String
          _tmpResultIdsCsv = _stmt.getText(_columnIndexOfResultIdsCsv)
          val _tmpResultSnapshotsJson: String
          _tmpResultSnapshotsJson = _stmt.getText(_columnIndexOfResultSnapshotsJson)
          val _tmpResultCount: Int
          _tmpResultCount = _stmt.getLong(_columnIndexOfResultCount).toInt()
          val _tmpHitCount: Int
          _tmpHitCount = _stmt.getLong(_columnIndexOfHitCount).toInt()
          val _tmpLastAccessedAt: Long
          _tmpLastAccessedAt = _stmt.getLong(_columnIndexOfLastAccessedAt)
          _item = LegalSearchCacheEntity(_tmpCacheKey,_tmpRawQuery,_tmpNormalizedQuery,_tmpMatchMode,_tmpSelectedCategory,_tmpSelectedLaw,_tmpOnlyFavorites,_tmpResultIdsCsv,_tmpResultSnapshotsJson,_tmpResultCount,_tmpHitCount,_tmpLastAccessedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes legal_search_cache only. Article writes do not re-run it, but cache upserts, hit
   * increments, prunes and clears do.
   */
  public override fun getPopularSearchCacheEntriesFlow(limit: Int): Flow<List<LegalSearchCacheEntity>> {
    val _sql: String = "SELECT * FROM legal_search_cache ORDER BY hitCount DESC, lastAccessedAt DESC LIMIT ?"
    // The watched table differs from the article flows, matching the table this query reads.
    return createFlow(__db, false, arrayOf("legal_search_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCacheKey: Int = getColumnIndexOrThrow(_stmt, "cacheKey")
        val _columnIndexOfRawQuery: Int = getColumnIndexOrThrow(_stmt, "rawQuery")
        val _columnIndexOfNormalizedQuery: Int = getColumnIndexOrThrow(_stmt, "normalizedQuery")
        val _columnIndexOfMatchMode: Int = getColumnIndexOrThrow(_stmt, "matchMode")
        val _columnIndexOfSelectedCategory: Int = getColumnIndexOrThrow(_stmt, "selectedCategory")
        val _columnIndexOfSelectedLaw: Int = getColumnIndexOrThrow(_stmt, "selectedLaw")
        val _columnIndexOfOnlyFavorites: Int = getColumnIndexOrThrow(_stmt, "onlyFavorites")
        val _columnIndexOfResultIdsCsv: Int = getColumnIndexOrThrow(_stmt, "resultIdsCsv")
        val _columnIndexOfResultSnapshotsJson: Int = getColumnIndexOrThrow(_stmt, "resultSnapshotsJson")
        val _columnIndexOfResultCount: Int = getColumnIndexOrThrow(_stmt, "resultCount")
        val _columnIndexOfHitCount: Int = getColumnIndexOrThrow(_stmt, "hitCount")
        val _columnIndexOfLastAccessedAt: Int = getColumnIndexOrThrow(_stmt, "lastAccessedAt")
        val _result: MutableList<LegalSearchCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LegalSearchCacheEntity
          val _tmpCacheKey: String
          _tmpCacheKey = _stmt.getText(_columnIndexOfCacheKey)
          val _tmpRawQuery: String
          _tmpRawQuery = _stmt.getText(_columnIndexOfRawQuery)
          val _tmpNormalizedQuery: String
          _tmpNormalizedQuery = _stmt.getText(_columnIndexOfNormalizedQuery)
          val _tmpMatchMode: String
          _tmpMatchMode = _stmt.getText(_columnIndexOfMatchMode)
          val _tmpSelectedCategory: String
          _tmpSelectedCategory = _stmt.getText(_columnIndexOfSelectedCategory)
          val _tmpSelectedLaw: String
          _tmpSelectedLaw = _stmt.getText(_columnIndexOfSelectedLaw)
          val _tmpOnlyFavorites: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOnlyFavorites).toInt()
          _tmpOnlyFavorites = _tmp != 0
          val _tmpResultIdsCsv: String
          _tmpResultIdsCsv = _stmt.getText(_columnIndexOfResultIdsCsv)
          val _tmpResultSnapshotsJson: String
          _tmpResultSnapshotsJson = _stmt.getText(_columnIndexOfResultSnapshotsJson)
          val _tmpResultCount: Int
          _tmpResultCount = _stmt.getLong(_columnIndexOfResultCount).toInt()
          val _tmpHitCount: Int
          _tmpHitCount = _stmt.getLong(_columnIndexOfHitCount).toInt()
          val _tmpLastAccessedAt: Long
          _tmpLastAccessedAt = _stmt.getLong(_columnIndexOfLastAccessedAt)
          _item = LegalSearchCacheEntity(_tmpCacheKey,_tmpRawQuery,_tmpNormalizedQuery,_tmpMatchMode,_tmpSelectedCategory,_tmpSelectedLaw,_tmpOnlyFavorites,_tmpResultIdsCsv,_tmpResultSnapshotsJson,_tmpResultCount,_tmpHitCount,_tmpLastAccessedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets rather than flips the flag: the caller passes the new state. An id with no row updates
   * nothing and raises no error. Because it writes law_articles, every article flow re-emits.
   */
  public override suspend fun toggleFavorite(id: Long, isFav: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE law_articles SET isFavorite = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The flag is stored as 1 or 0, the same encoding bindLawArticle uses, so the isFavorite = 1
      // filters see the change.
      val _tmp: Int = if (isFav) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // step runs the UPDATE once; the statement returns no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites the whole note. Passing '' or only spaces drops the article from
   * getStarredOrNotedArticles unless it is a favorite.
   */
  public override suspend fun updateUserNote(id: Long, note: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE law_articles SET userNote = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The note goes to position 1 and the id to position 2, matching the order of the
      // placeholders in the SQL.
      _stmt.bindText(_argIndex, note)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Any timestamp above 0 makes the article eligible for getFrequentlyAccessedArticles, and a
   * larger value moves it earlier there. Writing 0 removes it unless it is a favorite.
   */
  public override suspend fun updateLastViewedAt(id: Long, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE law_articles SET lastViewedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The increment happens inside SQL, so two calls each add 1 with no read-modify-write in Kotlin.
   * It only touches an existing row; for a key never upserted, nothing is created and the hit is
   * not recorded.
   */
  public override suspend fun incrementSearchCacheHit(cacheKey: String, timestamp: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE legal_search_cache SET hitCount = hitCount + 1, lastAccessedAt = ? WHERE cacheKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The timestamp fills position 1 and the key position 2, matching the order of the
      // placeholders in the SQL.
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 2
      _stmt.bindText(_argIndex, cacheKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps the keepLimit entries ranked highest by hitCount and then lastAccessedAt, and deletes
   * the rest. With keepLimit 50 and 80 rows, the 30 lowest-ranked rows go. keepLimit 0 makes the
   * subquery empty, so NOT IN holds for every row and all rows are deleted. A negative keepLimit
   * means no limit, so nothing is deleted.
   */
  public override suspend fun pruneSearchCacheEntries(keepLimit: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        DELETE FROM legal_search_cache 
        WHERE cacheKey NOT IN (
            SELECT cacheKey FROM legal_search_cache 
            ORDER BY hitCount DESC, lastAccessedAt DESC 
            LIMIT ?
        )
    """
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bound as the subquery's LIMIT, the only placeholder in the statement.
      _stmt.bindLong(_argIndex, keepLimit.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the cache table without touching law_articles.
   */
  public override suspend fun clearSearchCacheEntries(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM legal_search_cache"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every article, including favorites and user notes, and leaves legal_search_cache as it
   * is.
   */
  public override suspend fun clearAllArticles(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM law_articles"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list: every column is mapped with inline Long, String and 1/0 conversions,
     * so no converter classes are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/** Binds the 14 law_articles columns at positions 1..14 in table order. */
private fun bindLawArticle(statement: SQLiteStatement, entity: LawArticle) {
  // Position 1 binds the id as given. The insert SQL wraps this slot in nullif(?, 0), while the
  // update SQL assigns it directly, so the same binding serves both.
  statement.bindLong(1, entity.id)
  statement.bindText(2, entity.lawTitle)
  statement.bindText(3, entity.category)
  statement.bindText(4, entity.chapter)
  statement.bindText(5, entity.section)
  statement.bindText(6, entity.articleNumber)
  // Widened to Long for binding; reads narrow it back with toInt.
  statement.bindLong(7, entity.articleNumberInt.toLong())
  statement.bindText(8, entity.title)
  statement.bindText(9, entity.content)
  statement.bindText(10, entity.note)
  // Written as 1 or 0; readers treat any nonzero value as true.
  statement.bindLong(11, if (entity.isFavorite) 1L else 0L)
  statement.bindText(12, entity.userNote)
  statement.bindText(13, entity.tags)
  // Position 14 is the last column slot; LawArticleUpdateAdapter adds the WHERE id at position 15.
  statement.bindLong(14, entity.lastViewedAt)
}

/** id 0 becomes NULL so SQLite assigns a key; any other id replaces that row. */
private class LawArticleInsertAdapter : EntityInsertAdapter<LawArticle>() {
  /**
   * The column list order must match positions 1 to 14 in bindLawArticle. With OR REPLACE, a
   * stored row with the same id is deleted and the new row inserted in its place.
   */
  override fun createQuery(): String = "INSERT OR REPLACE INTO `law_articles` (`id`,`lawTitle`,`category`,`chapter`,`section`,`articleNumber`,`articleNumberInt`,`title`,`content`,`note`,`isFavorite`,`userNote`,`tags`,`lastViewedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Delegates to the shared binder so insert and update keep the same column order.
   */
  override fun bind(statement: SQLiteStatement, entity: LawArticle) = bindLawArticle(statement, entity)
}

/** Keyed by cacheKey: a second entry with the same key replaces the first. */
private class LegalSearchCacheEntityInsertAdapter : EntityInsertAdapter<LegalSearchCacheEntity>() {
  /**
   * Twelve columns in the same order that bind writes them, at positions 1 to 12.
   */
  override fun createQuery(): String = "INSERT OR REPLACE INTO `legal_search_cache` (`cacheKey`,`rawQuery`,`normalizedQuery`,`matchMode`,`selectedCategory`,`selectedLaw`,`onlyFavorites`,`resultIdsCsv`,`resultSnapshotsJson`,`resultCount`,`hitCount`,`lastAccessedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: LegalSearchCacheEntity) {
    statement.bindText(1, entity.cacheKey)
    statement.bindText(2, entity.rawQuery)
    statement.bindText(3, entity.normalizedQuery)
    statement.bindText(4, entity.matchMode)
    statement.bindText(5, entity.selectedCategory)
    statement.bindText(6, entity.selectedLaw)
    // onlyFavorites is stored as 1 or 0 and read back as true when nonzero.
    statement.bindLong(7, if (entity.onlyFavorites) 1L else 0L)
    statement.bindText(8, entity.resultIdsCsv)
    statement.bindText(9, entity.resultSnapshotsJson)
    statement.bindLong(10, entity.resultCount.toLong())
    // hitCount is written from the entity, so an upsert sets the counter to whatever value the
    // caller holds.
    statement.bindLong(11, entity.hitCount.toLong())
    statement.bindLong(12, entity.lastAccessedAt)
  }
}

/**
 * Only the id is bound; the other fields of the passed article play no part in which row is
 * removed.
 */
private class LawArticleDeleteAdapter : EntityDeleteOrUpdateAdapter<LawArticle>() {
  override fun createQuery(): String = "DELETE FROM `law_articles` WHERE `id` = ?"

  override fun bind(statement: SQLiteStatement, entity: LawArticle) {
    statement.bindLong(1, entity.id)
  }
}

/**
 * The SET clause includes id = ? and the WHERE clause matches on id. OR ABORT undoes just this
 * statement on a constraint failure and lets the error reach the caller, where the surrounding
 * transaction is rolled back.
 */
private class LawArticleUpdateAdapter : EntityDeleteOrUpdateAdapter<LawArticle>() {
  override fun createQuery(): String = "UPDATE OR ABORT `law_articles` SET `id` = ?,`lawTitle` = ?,`category` = ?,`chapter` = ?,`section` = ?,`articleNumber` = ?,`articleNumberInt` = ?,`title` = ?,`content` = ?,`note` = ?,`isFavorite` = ?,`userNote` = ?,`tags` = ?,`lastViewedAt` = ? WHERE `id` = ?"

  override fun bind(statement: SQLiteStatement, entity: LawArticle) {
    bindLawArticle(statement, entity)
    // Position 15 is the WHERE id. Both it and position 1 read entity.id, so an update never moves
    // a row to a new key.
    statement.bindLong(15, entity.id)
  }
}
