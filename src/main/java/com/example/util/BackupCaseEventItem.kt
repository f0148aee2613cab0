/*
 * Holds one case event as a date string and description, both defaulting to empty.
 */
package com.example.util

data class BackupCaseEventItem(
    val date: String = "",
    val description: String = ""
)
