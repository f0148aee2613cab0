/*
 * Implements BookDao on a Room database with two tables, books and book_pages. In init, two insert
 * adapters are built once; they turn Book and BookPage objects into INSERT OR REPLACE statements,
 * and the insert methods run them in a writable transaction through performSuspending. Each read
 * method prepares its SQL on the connection it is handed, binds arguments by 1-based index, steps
 * through the rows and maps each row into a Book, BookPage or BookPageSearchResult, closing the
 * statement in finally. Methods that return Flow go through createFlow with the tables they read,
 * so collectors get a fresh list when those tables change; suspend readers return one snapshot.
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
 * Holds one RoomDatabase and two reusable insert adapters; each query method prepares its own
 * statement on every run, so no statement or cursor is shared between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  /**
   * Database handle passed to performSuspending and createFlow, which supply the connection each
   * block runs on.
   */
  private val __db: RoomDatabase

  /**
   * Reused by insertBook; binds the eight books columns in the order its INSERT lists them.
   */
  private val __insertAdapterOfBook: EntityInsertAdapter<Book>

  /**
   * Shared by insertBookPage and insertBookPages; binds the four book_pages columns.
   */
  private val __insertAdapterOfBookPage: EntityInsertAdapter<BookPage>

  init {
    // The constructor parameter has the same name as the field, so this.__db names the field; the
    // adapters are set up here before any DAO method can run.
    this.__db = __db
    this.__insertAdapterOfBook = object : EntityInsertAdapter<Book>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a Book with id 0 is written with a NULL id and
      // the id column gets no 0; a nonzero id is written as given, and OR REPLACE deletes any row
      // that conflicts on a unique constraint before inserting.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `books` (`id`,`title`,`category`,`description`,`isFavorite`,`filePath`,`isAsset`,`coverImagePath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Placeholder indexes are 1-based and must match the column list in createQuery; reordering
      // one without the other would store fields in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Book) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.description)
        // Booleans are stored as the integers 1 or 0; the readers below treat any nonzero value as
        // true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // filePath and coverImagePath are nullable, so NULL is bound explicitly in place of text;
        // the non-null fields are bound directly.
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFilePath)
        }
        val _tmp_1: Int = if (entity.isAsset) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmpCoverImagePath: String? = entity.coverImagePath
        if (_tmpCoverImagePath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCoverImagePath)
        }
      }
    }
    this.__insertAdapterOfBookPage = object : EntityInsertAdapter<BookPage>() {
      // Same nullif(?, 0) rule for id as the books insert; bookId is bound as given, so the page
      // is linked to whatever book id the caller set.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `book_pages` (`id`,`bookId`,`pageNumber`,`content`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookPage) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.bookId)
        // pageNumber is an Int widened to Long for binding; the readers narrow it back with
        // toInt().
        statement.bindLong(3, entity.pageNumber.toLong())
        statement.bindText(4, entity.content)
      }
    }
  }

  /**
   * Runs as a writable call inside a transaction (isReadOnly false, inTransaction true) and
   * returns the rowid that insertAndReturnId reports for the inserted row.
   */
  public override suspend fun insertBook(book: Book): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBook.insertAndReturnId(_connection, book)
    _result
  }

  /**
   * Inserts one page in its own transaction; with OR REPLACE, a page whose id already exists is
   * overwritten and the insert does not fail.
   */
  public override suspend fun insertBookPage(page: BookPage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookPage.insert(_connection, page)
  }

  /**
   * All pages go through one transaction with the shared statement, so an exception partway rolls
   * back the whole batch; an empty list writes nothing.
   */
  public override suspend fun insertBookPages(pages: List<BookPage>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookPage.insert(_connection, pages)
  }

  /**
   * Emits the full book list sorted by title and re-runs the query whenever the books table
   * changes; edits to book_pages alone do not trigger it because only books is registered.
   */
  public override fun getAllBooks(): Flow<List<Book>> {
    val _sql: String = "SELECT * FROM books ORDER BY title ASC"
    return createFlow(__db, false, arrayOf("books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *, so the mapping does not
        // depend on the table's column order; a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfIsAsset: Int = getColumnIndexOrThrow(_stmt, "isAsset")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _result: MutableList<Book> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: Book
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          // isFavorite is read back from its integer form; 0 maps to false and any other value to
          // true.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          // filePath is checked with isNull first, so a NULL column becomes a Kotlin null and
          // getText is not called.
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpIsAsset: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAsset).toInt()
          _tmpIsAsset = _tmp_1 != 0
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          // Arguments are positional and must follow the Book constructor's parameter order.
          _item = Book(_tmpId,_tmpTitle,_tmpCategory,_tmpDescription,_tmpIsFavorite,_tmpFilePath,_tmpIsAsset,_tmpCoverImagePath)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same SQL and row mapping as getAllBooks, but as a one-shot read-only call that returns the
   * current rows once and does not track later changes.
   */
  public override suspend fun getAllBooksList(): List<Book> {
    val _sql: String = "SELECT * FROM books ORDER BY title ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfIsAsset: Int = getColumnIndexOrThrow(_stmt, "isAsset")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _result: MutableList<Book> = mutableListOf()
        while (_stmt.step()) {
          val _item: Book
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpIsAsset: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAsset).toInt()
          _tmpIsAsset = _tmp_1 != 0
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          _item = Book(_tmpId,_tmpTitle,_tmpCategory,_tmpDescription,_tmpIsFavorite,_tmpFilePath,_tmpIsAsset,_tmpCoverImagePath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds books whose title, category or any page's content contains query as a substring; SQLite
   * LIKE ignores ASCII case by default, and a % or _ inside query acts as a wildcard. The Flow
   * re-runs when either books or book_pages changes, since both are read.
   */
  public override fun searchBooksWithContent(query: String): Flow<List<Book>> {
    // The LEFT JOIN keeps books with no pages so they can still match on title or category;
    // DISTINCT collapses the repeated book rows produced when several pages match. Example: a book
    // titled Sea Stories whose three pages all contain sea appears once for query sea.
    val _sql: String =
        "SELECT DISTINCT b.* FROM books b LEFT JOIN book_pages p ON b.id = p.bookId WHERE b.title LIKE '%' || ? || '%' OR b.category LIKE '%' || ? || '%' OR p.content LIKE '%' || ? || '%' ORDER BY b.title ASC"
    return createFlow(__db, false, arrayOf("books", "book_pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same text is bound to all three placeholders; with an empty query each pattern
        // becomes %% and every book with a non-null title is returned.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfIsAsset: Int = getColumnIndexOrThrow(_stmt, "isAsset")
        val _columnIndexOfCoverImagePath: Int = getColumnIndexOrThrow(_stmt, "coverImagePath")
        val _result: MutableList<Book> = mutableListOf()
        while (_stmt.step()) {
          val _item: Book
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmpIsAsset: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAsset).toInt()
          _tmpIsAsset = _tmp_1 != 0
          val _tmpCoverImagePath: String?
          if (_stmt.isNull(_columnIndexOfCoverImagePath)) {
            _tmpCoverImagePath = null
          } else {
            _tmpCoverImagePath = _stmt.getText(_columnIndexOfCoverImagePath)
          }
          _item = Book(_tmpId,_tmpTitle,_tmpCategory,_tmpDescription,_tmpIsFavorite,_tmpFilePath,_tmpIsAsset,_tmpCoverImagePath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns page-level hits joined with book details, capped at the first 50 rows after sorting by
   * title and then page number; a page matches on its own content, and every page of a book
   * matches when the book's title does.
   */
  public override fun searchPagesWithBookInfo(query: String): Flow<List<BookPageSearchResult>> {
    // The INNER JOIN drops books with no pages and pages whose bookId has no book. The aliases
    // name the columns, but the reader below uses positions 0 to 5, so the select order must stay
    // as written.
    val _sql: String =
        "SELECT b.id AS bookId, b.title AS bookTitle, b.filePath AS bookFilePath, b.isAsset AS isAsset, p.pageNumber, p.content FROM book_pages p INNER JOIN books b ON p.bookId = b.id WHERE p.content LIKE '%' || ? || '%' OR b.title LIKE '%' || ? || '%' ORDER BY b.title ASC, p.pageNumber ASC LIMIT 50"
    return createFlow(__db, false, arrayOf("book_pages", "books")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<BookPageSearchResult> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPageSearchResult
          val _tmpBookId: Long
          // Columns are read by position in SELECT order: 0 bookId, 1 bookTitle, 2 bookFilePath, 3
          // isAsset, 4 pageNumber, 5 content.
          _tmpBookId = _stmt.getLong(0)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(1)
          val _tmpBookFilePath: String?
          if (_stmt.isNull(2)) {
            _tmpBookFilePath = null
          } else {
            _tmpBookFilePath = _stmt.getText(2)
          }
          val _tmpIsAsset: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(3).toInt()
          _tmpIsAsset = _tmp != 0
          val _tmpPageNumber: Int
          // pageNumber comes back as a Long and is narrowed to the Int the result type holds.
          _tmpPageNumber = _stmt.getLong(4).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(5)
          _item =
              BookPageSearchResult(_tmpBookId,_tmpBookTitle,_tmpBookFilePath,_tmpIsAsset,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every page of every book, plus one row for each book that has no pages, so each book has
   * at least one searchable entry.
   */
  public override fun getAllSearchableBookPages(): Flow<List<BookPageSearchResult>> {
    // When a book has no pages, the LEFT JOIN yields NULL page columns, so COALESCE gives page 0
    // and content built as title - description. Example: book 7 titled Tides, with description
    // Notes and no pages, gives (7, Tides, ..., 0, Tides - Notes). Rows are sorted with isAsset 0
    // before 1, then by higher id first, then by page number.
    val _sql: String =
        "SELECT b.id AS bookId, b.title AS bookTitle, b.filePath AS bookFilePath, b.isAsset AS isAsset, COALESCE(p.pageNumber, 0) AS pageNumber, COALESCE(p.content, b.title || ' - ' || b.description) AS content FROM books b LEFT JOIN book_pages p ON p.bookId = b.id ORDER BY b.isAsset ASC, b.id DESC, p.pageNumber ASC"
    // Registered on both tables, so adding a book or a page re-emits the list.
    return createFlow(__db, false, arrayOf("books", "book_pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<BookPageSearchResult> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPageSearchResult
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(0)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(1)
          val _tmpBookFilePath: String?
          if (_stmt.isNull(2)) {
            _tmpBookFilePath = null
          } else {
            _tmpBookFilePath = _stmt.getText(2)
          }
          val _tmpIsAsset: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(3).toInt()
          _tmpIsAsset = _tmp != 0
          val _tmpPageNumber: Int
          _tmpPageNumber = _stmt.getLong(4).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(5)
          _item =
              BookPageSearchResult(_tmpBookId,_tmpBookTitle,_tmpBookFilePath,_tmpIsAsset,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row shape as getAllSearchableBookPages for one book: its pages in page order, or a single
   * page-0 row of title and description when it has none; an unknown bookId gives an empty list.
   */
  public override fun getSearchablePagesForBook(bookId: Long): Flow<List<BookPageSearchResult>> {
    val _sql: String =
        "SELECT b.id AS bookId, b.title AS bookTitle, b.filePath AS bookFilePath, b.isAsset AS isAsset, COALESCE(p.pageNumber, 0) AS pageNumber, COALESCE(p.content, b.title || ' - ' || b.description) AS content FROM books b LEFT JOIN book_pages p ON p.bookId = b.id WHERE b.id = ? ORDER BY p.pageNumber ASC"
    return createFlow(__db, false, arrayOf("books", "book_pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _result: MutableList<BookPageSearchResult> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPageSearchResult
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(0)
          val _tmpBookTitle: String
          _tmpBookTitle = _stmt.getText(1)
          val _tmpBookFilePath: String?
          if (_stmt.isNull(2)) {
            _tmpBookFilePath = null
          } else {
            _tmpBookFilePath = _stmt.getText(2)
          }
          val _tmpIsAsset: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(3).toInt()
          _tmpIsAsset = _tmp != 0
          val _tmpPageNumber: Int
          _tmpPageNumber = _stmt.getLong(4).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(5)
          _item =
              BookPageSearchResult(_tmpBookId,_tmpBookTitle,_tmpBookFilePath,_tmpIsAsset,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts one book's pages in a read-only call; COUNT(*) always returns one row, so a book with
   * no pages or an unknown id yields 0 from that row.
   */
  public override suspend fun getPageCountForBook(bookId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM book_pages WHERE bookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _result: Int
        // The else branch only covers a step() that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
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
   * Observes one book's pages in ascending page number; only book_pages is watched, so changes to
   * books alone do not re-emit.
   */
  public override fun getPagesForBook(bookId: Long): Flow<List<BookPage>> {
    val _sql: String = "SELECT * FROM book_pages WHERE bookId = ? ORDER BY pageNumber ASC"
    return createFlow(__db, false, arrayOf("book_pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "pageNumber")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: MutableList<BookPage> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPageNumber: Int
          // pageNumber is stored as an integer and narrowed to Int to match BookPage.
          _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _item = BookPage(_tmpId,_tmpBookId,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getPagesForBook with the same SQL and mapping; the result reflects the table
   * at call time.
   */
  public override suspend fun getPagesListForBook(bookId: Long): List<BookPage> {
    val _sql: String = "SELECT * FROM book_pages WHERE bookId = ? ORDER BY pageNumber ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "pageNumber")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: MutableList<BookPage> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPageNumber: Int
          _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _item = BookPage(_tmpId,_tmpBookId,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches every page of every book; there is no ORDER BY, so the list order is whatever SQLite
   * returns and should not be relied on.
   */
  public override fun getAllBookPages(): Flow<List<BookPage>> {
    val _sql: String = "SELECT * FROM book_pages"
    return createFlow(__db, false, arrayOf("book_pages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "pageNumber")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: MutableList<BookPage> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPageNumber: Int
          _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _item = BookPage(_tmpId,_tmpBookId,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike the other searches, query is bound to LIKE unchanged, with no % added, so the caller
   * supplies any wildcards: %storm% finds storm anywhere in a page, while storm alone matches only
   * pages whose whole content equals storm, ignoring ASCII case.
   */
  public override suspend fun searchInsideBook(bookId: Long, query: String): List<BookPage> {
    val _sql: String =
        "SELECT * FROM book_pages WHERE bookId = ? AND content LIKE ? ORDER BY pageNumber ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // bookId goes to placeholder 1 and query to placeholder 2, matching their order in the
        // SQL.
        _stmt.bindLong(_argIndex, bookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfPageNumber: Int = getColumnIndexOrThrow(_stmt, "pageNumber")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: MutableList<BookPage> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookPage
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpPageNumber: Int
          _tmpPageNumber = _stmt.getLong(_columnIndexOfPageNumber).toInt()
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _item = BookPage(_tmpId,_tmpBookId,_tmpPageNumber,_tmpContent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converter classes this DAO needs; the list is empty because every column maps
   * to a Long, Int, String or Boolean handled inline above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
