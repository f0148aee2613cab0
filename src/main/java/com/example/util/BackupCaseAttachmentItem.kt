/*
 * Holds one attachment's file details; only zipEntry is nullable, defaulting to null.
 */
package com.example.util

data class BackupCaseAttachmentItem(
    val fileName: String = "",
    val filePath: String = "",
    val fileType: String = "",
    val createdAt: Long = 0L,
    val zipEntry: String? = null
)
