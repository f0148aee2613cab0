/*
 * One file linked to a case through caseId, stored in case_attachments. An id of 0 lets Room
 * assign a new id on insert.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "case_attachments")
data class CaseAttachment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val caseId: Long,
    val fileName: String,
    val filePath: String,
    val fileType: String,
    val createdAt: Long = System.currentTimeMillis()
)
