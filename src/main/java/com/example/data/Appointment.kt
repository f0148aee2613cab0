/*
 * Room entity for one appointment row; id 0 lets Room generate the key on insert. caseTitle is
 * stored beside caseId rather than joined.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "appointments")
data class Appointment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val location: String,
    val notes: String,
    val startTime: Long,
    val endTime: Long,
    val reminderEnabled: Boolean = false,
    val voiceNotePath: String? = null,
    val caseId: Long? = null,
    val caseTitle: String? = null
)
