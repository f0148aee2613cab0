package com.example.data

/**
 * insertDocumentWithPages overwrites documentId; confidence falls back to 0f.
 */
data class ScannedPageOcrEntity(
    val id: Long = 0,
    val documentId: Long,
    val pageNumber: Int,
    val extractedText: String,
    val confidence: Float = 0f,
    val imagePath: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
