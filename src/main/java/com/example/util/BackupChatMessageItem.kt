/*
 * Holds one backup chat message; both image references may be null, and createdAt defaults to
 * zero.
 */
package com.example.util

data class BackupChatMessageItem(
    val role: String = "",
    val text: String = "",
    val imageUri: String? = null,
    val zipImageEntry: String? = null,
    val createdAt: Long = 0L
)
