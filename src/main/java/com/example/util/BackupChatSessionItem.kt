/*
 * Holds one backup chat session with its messages, which default to an empty list.
 */
package com.example.util

data class BackupChatSessionItem(
    val id: Long = 0L,
    val title: String = "",
    val createdAt: Long = 0L,
    val messages: List<BackupChatMessageItem> = emptyList()
)
