/*
 * Scanned-document record that nests BackupScannedPageItem pages; its PDF and thumbnail references
 * are nullable and default to null, while pages defaults to an empty list.
 */
package com.example.util

data class BackupScannedDocumentItem(
    val documentName: String = "",
    val pageCount: Int = 0,
    val fullExtractedText: String = "",
    val createdAt: Long = 0L,
    val pdfPath: String? = null,
    val zipPdfEntry: String? = null,
    val thumbnailUri: String? = null,
    val zipThumbnailEntry: String? = null,
    val pages: List<BackupScannedPageItem> = emptyList()
)
