package com.example.data

/**
 * createdAt is stamped when this object is built, not when it is stored.
 */
data class ScannedDocumentEntity(
    val id: Long = 0,
    val documentName: String,
    val pageCount: Int,
    val fullExtractedText: String,
    val createdAt: Long = System.currentTimeMillis(),
    val pdfPath: String? = null,
    val thumbnailUri: String? = null
)
