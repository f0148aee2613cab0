/*
 * Room entity for scanned_pages_ocr: one page's OCR text, joined to its document by documentId,
 * with confidence defaulting to 0.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scanned_pages_ocr")
data class ScannedPageOcrEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val documentId: Long,
    val pageNumber: Int,
    val extractedText: String,
    val confidence: Float = 0f,
    val imagePath: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
