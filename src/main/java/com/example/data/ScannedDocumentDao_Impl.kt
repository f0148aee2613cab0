/*
 * Stores scanned documents and their per-page OCR text in SQLite through Room. Reads come either
 * as Flows from createFlow, which re-query after writes to the listed tables, or as one-shot
 * performSuspending reads. Inserts use two EntityInsertAdapters that share the same id rule, and
 * deletes go through deleteWhereId. readDocuments and readPages map result rows to entities,
 * converting widths: pageCount and pageNumber are stored as Long and confidence as Double. The
 * search Flow joins both tables so that a match on any page's text returns its parent document.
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
 * Implements ScannedDocumentDao over the `scanned_documents` and `scanned_pages_ocr` tables.
 */
public class ScannedDocumentDao_Impl(
  __db: RoomDatabase,
) : ScannedDocumentDao {
  private val __db: RoomDatabase = __db

  /**
   * Id 0 becomes NULL through nullif, so a new rowid is assigned, while an existing nonzero id is
   * replaced. pageCount is widened from Int to Long, and pdfPath and thumbnailUri are bound as
   * NULL when absent.
   */
  private val __insertAdapterOfScannedDocumentEntity: EntityInsertAdapter<ScannedDocumentEntity> = object : EntityInsertAdapter<ScannedDocumentEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scanned_documents` (`id`,`documentName`,`pageCount`,`fullExtractedText`,`createdAt`,`pdfPath`,`thumbnailUri`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ScannedDocumentEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.documentName)
      statement.bindLong(3, entity.pageCount.toLong())
      statement.bindText(4, entity.fullExtractedText)
      statement.bindLong(5, entity.createdAt)
      val _pdfPath = entity.pdfPath
      if (_pdfPath == null) statement.bindNull(6) else statement.bindText(6, _pdfPath)
      val _thumb = entity.thumbnailUri
      if (_thumb == null) statement.bindNull(7) else statement.bindText(7, _thumb)
    }
  }

  /**
   * The Float confidence is stored as a Double; documentId is bound as a plain Long with no check
   * here that the document exists.
   */
  private val __insertAdapterOfScannedPageOcrEntity: EntityInsertAdapter<ScannedPageOcrEntity> = object : EntityInsertAdapter<ScannedPageOcrEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `scanned_pages_ocr` (`id`,`documentId`,`pageNumber`,`extractedText`,`confidence`,`imagePath`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ScannedPageOcrEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.documentId)
      statement.bindLong(3, entity.pageNumber.toLong())
      statement.bindText(4, entity.extractedText)
      statement.bindDouble(5, entity.confidence.toDouble())
      val _imagePath = entity.imagePath
      if (_imagePath == null) statement.bindNull(6) else statement.bindText(6, _imagePath)
      statement.bindLong(7, entity.createdAt)
    }
  }

  /**
   * The Int fields are narrowed back with toInt, and the two nullable paths are checked with
   * isNull before getText. Any column missing from the SELECT makes getColumnIndexOrThrow throw.
   */
  private fun readDocuments(_stmt: SQLiteStatement): List<ScannedDocumentEntity> {
    val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cName: Int = getColumnIndexOrThrow(_stmt, "documentName")
    val _cPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
    val _cText: Int = getColumnIndexOrThrow(_stmt, "fullExtractedText")
    val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _cPdfPath: Int = getColumnIndexOrThrow(_stmt, "pdfPath")
    val _cThumb: Int = getColumnIndexOrThrow(_stmt, "thumbnailUri")
    val _result: MutableList<ScannedDocumentEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ScannedDocumentEntity(
        _stmt.getLong(_cId), _stmt.getText(_cName), _stmt.getLong(_cPageCount).toInt(), _stmt.getText(_cText),
        _stmt.getLong(_cCreatedAt),
        if (_stmt.isNull(_cPdfPath)) null else _stmt.getText(_cPdfPath),
        if (_stmt.isNull(_cThumb)) null else _stmt.getText(_cThumb)
      ))
    }
    return _result
  }

  /**
   * Confidence is read as a Double and narrowed to Float, so a value keeps only Float precision
   * after a round trip.
   */
  private fun readPages(_stmt: SQLiteStatement): List<ScannedPageOcrEntity> {
    val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cDocId: Int = getColumnIndexOrThrow(_stmt, "documentId")
    val _cPage: Int = getColumnIndexOrThrow(_stmt, "pageNumber")
    val _cText: Int = getColumnIndexOrThrow(_stmt, "extractedText")
    val _cConf: Int = getColumnIndexOrThrow(_stmt, "confidence")
    val _cImage: Int = getColumnIndexOrThrow(_stmt, "imagePath")
    val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _result: MutableList<ScannedPageOcrEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ScannedPageOcrEntity(
        _stmt.getLong(_cId), _stmt.getLong(_cDocId), _stmt.getLong(_cPage).toInt(), _stmt.getText(_cText),
        _stmt.getDouble(_cConf).toFloat(),
        if (_stmt.isNull(_cImage)) null else _stmt.getText(_cImage),
        _stmt.getLong(_cCreatedAt)
      ))
    }
    return _result
  }

  /**
   * Binds the single Long to the first placeholder and steps once inside a write transaction. It
   * serves both the delete by id and the delete by documentId.
   */
  private suspend fun deleteWhereId(_sql: String, id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Newest first, and re-emitted after each write to scanned_documents.
   */
  public override fun getAllScannedDocuments(): Flow<List<ScannedDocumentEntity>> = createFlow(__db, false, arrayOf("scanned_documents")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM scanned_documents ORDER BY createdAt DESC")
    try {
      readDocuments(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * There is no ORDER BY here, unlike the Flow, so row order is unspecified.
   */
  public override suspend fun getAllScannedDocumentsList(): List<ScannedDocumentEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM scanned_documents")
    try {
      readDocuments(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Pages in pageNumber order; the Flow re-runs after any write to scanned_pages_ocr, whichever
   * document it touches.
   */
  public override fun getPagesForDocument(documentId: Long): Flow<List<ScannedPageOcrEntity>> = createFlow(__db, false, arrayOf("scanned_pages_ocr")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM scanned_pages_ocr WHERE documentId = ? ORDER BY pageNumber ASC")
    try {
      _stmt.bindLong(1, documentId)
      readPages(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getPagesListForDocument(documentId: Long): List<ScannedPageOcrEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM scanned_pages_ocr WHERE documentId = ? ORDER BY pageNumber ASC")
    try {
      _stmt.bindLong(1, documentId)
      readPages(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Yields null when no row has this id; the id is the primary key, so at most one row can match.
   */
  public override suspend fun getDocumentById(id: Long): ScannedDocumentEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM scanned_documents WHERE id = ?")
    try {
      _stmt.bindLong(1, id)
      readDocuments(_stmt).firstOrNull()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun insertDocument(doc: ScannedDocumentEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScannedDocumentEntity.insertAndReturnId(_connection, doc)
  }

  public override suspend fun insertPageOcr(page: ScannedPageOcrEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScannedPageOcrEntity.insertAndReturnId(_connection, page)
  }

  /**
   * All pages are inserted in one transaction and no ids come back; a page whose nonzero id
   * already exists replaces that row.
   */
  public override suspend fun insertPagesOcr(pages: List<ScannedPageOcrEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScannedPageOcrEntity.insert(_connection, pages)
  }

  public override suspend fun deleteDocumentById(id: Long) {
    deleteWhereId("DELETE FROM scanned_documents WHERE id = ?", id)
  }

  public override suspend fun deletePagesForDocument(documentId: Long) {
    // Removes every OCR page row whose documentId matches; the document row itself is removed by
    // deleteDocumentById.
    deleteWhereId("DELETE FROM scanned_pages_ocr WHERE documentId = ?", documentId)
  }

  /**
   * The same text is bound to all three LIKE placeholders. The Flow watches both tables, so
   * editing a page's text also re-runs the search.
   */
  public override fun searchScannedDocuments(query: String): Flow<List<ScannedDocumentEntity>> = createFlow(__db, false, arrayOf("scanned_documents", "scanned_pages_ocr")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(SEARCH_SQL)
    try {
      _stmt.bindText(1, query)
      _stmt.bindText(2, query)
      _stmt.bindText(3, query)
      readDocuments(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The LEFT JOIN keeps documents that have no pages, and they can still match on name or full
     * text. DISTINCT sd.* collapses the join rows, so a document with three pages, two of which
     * match, comes back once, carrying only the document columns readDocuments expects.
     */
    private const val SEARCH_SQL: String = "SELECT DISTINCT sd.* FROM scanned_documents sd LEFT JOIN scanned_pages_ocr sp ON sd.id = sp.documentId WHERE sd.documentName LIKE '%' || ? || '%' OR sd.fullExtractedText LIKE '%' || ? || '%' OR sp.extractedText LIKE '%' || ? || '%' ORDER BY sd.createdAt DESC"

    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
