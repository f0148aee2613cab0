/*
 * Holds one book and nests its pages as a list that defaults to empty.
 */
package com.example.util

/**
 * The path and entry fields default to null.
 */
data class BackupBookItem(
    val id: Long = 0,
    val title: String = "",
    val category: String = "",
    val description: String = "",
    val isFavorite: Boolean = false,
    val filePath: String? = null,
    val coverImagePath: String? = null,
    val isAsset: Boolean = false,
    val zipFileEntry: String? = null,
    val zipCoverEntry: String? = null,
    val pages: List<BackupBookPageItem> = emptyList()
)
