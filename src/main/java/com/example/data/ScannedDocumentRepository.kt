/*
 * Wraps the DAO so scanned documents are read and written off the main thread. Flow queries are
 * shifted to Dispatchers.IO with flowOn, and one-shot calls run inside
 * withContext(Dispatchers.IO). A document row and its per-page OCR rows are inserted and deleted
 * together here.
 */
package com.example.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class ScannedDocumentRepository(private val scannedDocumentDao: ScannedDocumentDao) {

    fun getAllDocuments(): Flow<List<ScannedDocumentEntity>> {
        return scannedDocumentDao.getAllScannedDocuments().flowOn(Dispatchers.IO)
    }

    fun searchDocuments(query: String): Flow<List<ScannedDocumentEntity>> {
        return scannedDocumentDao.searchScannedDocuments(query).flowOn(Dispatchers.IO)
    }

    fun getPagesForDocument(documentId: Long): Flow<List<ScannedPageOcrEntity>> {
        return scannedDocumentDao.getPagesForDocument(documentId).flowOn(Dispatchers.IO)
    }

    suspend fun getDocumentById(id: Long): ScannedDocumentEntity? {
        return withContext(Dispatchers.IO) {
            scannedDocumentDao.getDocumentById(id)
        }
    }

    suspend fun insertDocumentWithPages(document: ScannedDocumentEntity, pagesOcr: List<ScannedPageOcrEntity>): Long {
        return withContext(Dispatchers.IO) {
            // The document is inserted first so its returned key can be stamped onto every page;
            // e.g. docId 42 gives each copied page documentId 42, whatever it held before.
            val docId = scannedDocumentDao.insertDocument(document)
            val updatedPages = pagesOcr.map { it.copy(documentId = docId) }
            scannedDocumentDao.insertPagesOcr(updatedPages)
            docId
        }
    }

    suspend fun deleteDocument(id: Long) {
        withContext(Dispatchers.IO) {
            // Pages are deleted before their document row.
            scannedDocumentDao.deletePagesForDocument(id)
            scannedDocumentDao.deleteDocumentById(id)
        }
    }
}
