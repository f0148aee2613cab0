/*
 * Room entity for the scanned_documents table, one row per scanned document with its combined OCR
 * text.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, the default id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "scanned_documents")
data class ScannedDocumentEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val documentName: String,
    val pageCount: Int,
    val fullExtractedText: String,
    val createdAt: Long = System.currentTimeMillis(),
    val pdfPath: String? = null,
    val thumbnailUri: String? = null
)
