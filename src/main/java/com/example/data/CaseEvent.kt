/*
 * One dated entry of a case, stored in case_events. The date is free text, not a timestamp.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "case_events")
data class CaseEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val caseId: Long,
    val date: String,
    val description: String
)
