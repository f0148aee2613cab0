/*
 * Room access for the appointments table, mixing one-shot suspend calls with Flow queries that
 * re-emit whenever the table changes.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppointmentDao {
    /**
     * REPLACE with id 0 inserts a new row, while an existing id replaces that row; the returned
     * Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAppointment(appointment: Appointment): Long

    @Update
    suspend fun updateAppointment(appointment: Appointment)

    @Delete
    suspend fun deleteAppointment(appointment: Appointment)

    @Query("SELECT * FROM appointments WHERE id = :id LIMIT 1")
    suspend fun getAppointmentById(id: Long): Appointment?

    @Query("SELECT * FROM appointments WHERE startTime >= :dayStart AND startTime <= :dayEnd ORDER BY startTime ASC")
    fun getAppointmentsForDay(dayStart: Long, dayEnd: Long): Flow<List<Appointment>>

    /**
     * Every appointment, earliest first. The reminder worker filters reminder-enabled rows itself.
     */
    @Query("SELECT * FROM appointments ORDER BY startTime ASC")
    suspend fun getAllAppointmentsList(): List<Appointment>

    /**
     * Same rows and order as getAllAppointmentsList, but observed as a Flow.
     */
    @Query("SELECT * FROM appointments ORDER BY startTime ASC")
    fun getAllAppointments(): Flow<List<Appointment>>
}
