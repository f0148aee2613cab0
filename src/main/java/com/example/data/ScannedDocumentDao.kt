/*
 * Room DAO for scanned documents and their per-page OCR rows, which are linked by documentId.
 * Reads come in two forms: Flow queries that re-emit when the tables change, and one-shot suspend
 * calls. Inserts replace a row on conflict, and deleting a document and deleting its pages are
 * separate calls.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for ScannedDocumentEntity and ScannedPageOcrEntity.
 */
@Dao
interface ScannedDocumentDao {
    @Query("SELECT * FROM scanned_documents ORDER BY createdAt DESC")
    fun getAllScannedDocuments(): Flow<List<ScannedDocumentEntity>>

    /**
     * Unordered snapshot, unlike the newest-first Flow above.
     */
    @Query("SELECT * FROM scanned_documents")
    suspend fun getAllScannedDocumentsList(): List<ScannedDocumentEntity>

    @Query("SELECT * FROM scanned_pages_ocr WHERE documentId = :documentId ORDER BY pageNumber ASC")
    fun getPagesForDocument(documentId: Long): Flow<List<ScannedPageOcrEntity>>

    @Query("SELECT * FROM scanned_pages_ocr WHERE documentId = :documentId ORDER BY pageNumber ASC")
    suspend fun getPagesListForDocument(documentId: Long): List<ScannedPageOcrEntity>

    @Query("SELECT * FROM scanned_documents WHERE id = :id")
    suspend fun getDocumentById(id: Long): ScannedDocumentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDocument(doc: ScannedDocumentEntity): Long

    /**
     * Returns the rowid of the inserted or replaced page.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPageOcr(page: ScannedPageOcrEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPagesOcr(pages: List<ScannedPageOcrEntity>)

    /**
     * Removes only the document row; callers pair it with deletePagesForDocument.
     */
    @Query("DELETE FROM scanned_documents WHERE id = :id")
    suspend fun deleteDocumentById(id: Long)

    @Query("DELETE FROM scanned_pages_ocr WHERE documentId = :documentId")
    suspend fun deletePagesForDocument(documentId: Long)

    /**
     * LEFT JOIN keeps documents that have no pages, and DISTINCT collapses one row per page back
     * to one document. A query of "lease" matches on the name, the full text or any page
     * containing it.
     */
    @Query("""
        SELECT DISTINCT sd.* FROM scanned_documents sd
        LEFT JOIN scanned_pages_ocr sp ON sd.id = sp.documentId
        WHERE sd.documentName LIKE '%' || :query || '%' OR sd.fullExtractedText LIKE '%' || :query || '%'
           OR sp.extractedText LIKE '%' || :query || '%'
        ORDER BY sd.createdAt DESC
    """)
    fun searchScannedDocuments(query: String): Flow<List<ScannedDocumentEntity>>
}
