/*
 * Holds one case record for backup, with case details as strings and nested event and attachment
 * lists.
 */
package com.example.util

/**
 * Every field has a default, so an instance can be built with no arguments; dates and times are
 * stored as strings in no enforced format.
 */
data class BackupCaseItem(
    val id: Long = 0L,
    val title: String = "",
    val clientName: String = "",
    val opposingParty: String = "",
    val plaintiff: String = "",
    val defendant: String = "",
    val description: String = "",
    val filingDate: String = "",
    val currentStatus: String = "",
    val caseNumber: String = "",
    val courtBranch: String = "",
    val courtAuthority: String = "",
    val hearingDate: String = "",
    val hearingTime: String = "",
    val events: List<BackupCaseEventItem> = emptyList(),
    val attachments: List<BackupCaseAttachmentItem> = emptyList()
)
