/*
 * Holds one appointment's values; since every property has a default, Kotlin also generates a
 * no-argument constructor on the JVM.
 */
package com.example.util

data class BackupAppointmentItem(
    val title: String = "",
    val location: String = "",
    val notes: String = "",
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val reminderEnabled: Boolean = true,
    val voiceNotePath: String? = null,
    val zipVoiceNoteEntry: String? = null,
    val caseId: Long? = null,
    val caseTitle: String? = null
)
