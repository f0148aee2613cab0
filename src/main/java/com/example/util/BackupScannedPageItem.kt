/*
 * Backup record for one scanned page; every field has a default value.
 */
package com.example.util

data class BackupScannedPageItem(
    val pageNumber: Int = 0,
    val extractedText: String = "",
    val confidence: Float = 0f,
    val imagePath: String? = null,
    val zipImageEntry: String? = null,
    val createdAt: Long = 0
)
