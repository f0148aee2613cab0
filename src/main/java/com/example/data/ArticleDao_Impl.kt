/*
 * Room data access for the articles table. An insert adapter writes all five columns, and one
 * reader maps rows to Article objects. The two reads return the table either as a Flow, rerun on
 * each change and ordered by id descending, or once as a suspending list with no ordering. The
 * insert runs suspending inside a write transaction.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ArticleDao over the `articles` table.
 */
public class ArticleDao_Impl(
  __db: RoomDatabase,
) : ArticleDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfArticle: EntityInsertAdapter<Article> = object : EntityInsertAdapter<Article>() {
    // nullif(?, 0) makes an id of 0 a new row, and REPLACE overwrites an existing row with the
    // same nonzero id.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `articles` (`id`,`title`,`content`,`author`,`date`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Article) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.content)
      statement.bindText(4, entity.author)
      statement.bindText(5, entity.date)
    }
  }

  private fun readAll(_stmt: SQLiteStatement): List<Article> {
    val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _cContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _cAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
    val _cDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _result: MutableList<Article> = mutableListOf()
    while (_stmt.step()) {
      // Fields are read through the indexes found by name, so the table's column order doesn't
      // matter.
      _result.add(Article(_stmt.getLong(_cId), _stmt.getText(_cTitle), _stmt.getText(_cContent), _stmt.getText(_cAuthor), _stmt.getText(_cDate)))
    }
    return _result
  }

  public override fun getAllArticles(): Flow<List<Article>> {
    // id DESC lists the most recently assigned ids first.
    val _sql: String = "SELECT * FROM articles ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllArticlesList(): List<Article> {
    // There is no ORDER BY here, so row order is whatever SQLite returns.
    val _sql: String = "SELECT * FROM articles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readAll(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertArticle(article: Article): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfArticle.insert(_connection, article)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
