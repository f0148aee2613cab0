/*
 * Room access for cases and for the events and attachments tied to them by caseId. Flow queries
 * emit again whenever their tables change, and the suspend list versions read once. Inserts
 * replace on a primary key conflict, so passing an existing id overwrites that row.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CaseDao {
    /**
     * Largest id first. getAllCasesList below returns the same order as a one-time read.
     */
    @Query("SELECT * FROM cases ORDER BY id DESC")
    fun getAllCases(): Flow<List<LegalCase>>

    @Query("SELECT * FROM cases ORDER BY id DESC")
    suspend fun getAllCasesList(): List<LegalCase>

    @Query("SELECT * FROM cases WHERE id = :id")
    fun getCaseById(id: Long): Flow<LegalCase?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCase(legalCase: LegalCase): Long

    /**
     * Deletes the case row only. Events and attachments with this caseId are not touched by this
     * query.
     */
    @Query("DELETE FROM cases WHERE id = :id")
    suspend fun deleteCaseById(id: Long)

    // Events
    @Query("SELECT * FROM case_events WHERE caseId = :caseId ORDER BY id ASC")
    fun getEventsForCase(caseId: Long): Flow<List<CaseEvent>>

    /**
     * Oldest first, like getEventsForCase. Both order by id, not by the text date.
     */
    @Query("SELECT * FROM case_events WHERE caseId = :caseId ORDER BY id ASC")
    suspend fun getEventsListForCase(caseId: Long): List<CaseEvent>

    /**
     * There is no caseId filter, so this returns every event of every case in no set order.
     */
    @Query("SELECT * FROM case_events")
    suspend fun getAllEventsList(): List<CaseEvent>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: CaseEvent): Long

    @Query("DELETE FROM case_events WHERE id = :id")
    suspend fun deleteEventById(id: Long)

    // Attachments
    @Query("SELECT * FROM case_attachments WHERE caseId = :caseId ORDER BY createdAt DESC")
    fun getAttachmentsForCase(caseId: Long): Flow<List<CaseAttachment>>

    /**
     * Oldest first, the reverse of getAttachmentsForCase, which lists newest first. Both sort by
     * createdAt.
     */
    @Query("SELECT * FROM case_attachments WHERE caseId = :caseId ORDER BY createdAt ASC")
    suspend fun getAttachmentsListForCase(caseId: Long): List<CaseAttachment>

    /**
     * Returns every attachment of every case, with no filter and no set order.
     */
    @Query("SELECT * FROM case_attachments")
    suspend fun getAllAttachmentsList(): List<CaseAttachment>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttachment(attachment: CaseAttachment): Long

    /**
     * Changes only the stored fileName, and filePath stays as it was. An id that matches no row
     * changes nothing.
     */
    @Query("UPDATE case_attachments SET fileName = :newName WHERE id = :id")
    suspend fun updateAttachmentName(id: Long, newName: String)

    @Query("DELETE FROM case_attachments WHERE id = :id")
    suspend fun deleteAttachmentById(id: Long)
}
