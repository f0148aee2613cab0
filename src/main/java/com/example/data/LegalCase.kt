/*
 * Defines the Room row kept in the "cases" table for one legal case, with dates, hearing times and
 * court details stored as plain strings.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id default of 0 lets Room generate a new key on insert, and optional text fields default to
 * empty strings.
 */
@Entity(tableName = "cases")
data class LegalCase(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val title: String,
    val clientName: String,
    val opposingParty: String,
    val plaintiff: String = "",
    val defendant: String = "",
    val description: String,
    val filingDate: String,
    val currentStatus: String,
    val caseNumber: String = "",
    val courtBranch: String = "",
    val courtAuthority: String = "", // คดีในเขตอำนาจศาล
    val hearingDate: String = "",
    val hearingTime: String = ""
)
