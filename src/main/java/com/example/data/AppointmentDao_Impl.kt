/*
 * Room data access for appointments. Three adapters hold the insert, update and delete statements,
 * one binder fills the ten columns for both insert and update, and one reader turns rows into
 * Appointment objects. Reads go through two helpers that bind Long arguments by position. One
 * reads once on a read-only connection; the other returns a Flow that reruns the query whenever
 * the appointments table changes. Writes are suspending and run in a transaction.
 */
package com.example.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements AppointmentDao over the `appointments` table. reminderEnabled is stored as 0/1;
 * the nullable columns are bound as NULL when absent.
 */
public class AppointmentDao_Impl(
  __db: RoomDatabase,
) : AppointmentDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfAppointment: EntityInsertAdapter<Appointment> = object : EntityInsertAdapter<Appointment>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new rowid. A nonzero id that
    // already exists is overwritten because of REPLACE.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `appointments` (`id`,`title`,`location`,`notes`,`startTime`,`endTime`,`reminderEnabled`,`voiceNotePath`,`caseId`,`caseTitle`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Appointment) {
      bindColumns(statement, entity)
    }
  }

  private val __deleteAdapterOfAppointment: EntityDeleteOrUpdateAdapter<Appointment> = object : EntityDeleteOrUpdateAdapter<Appointment>() {
    protected override fun createQuery(): String = "DELETE FROM `appointments` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Appointment) {
      // Only the id is bound; the other fields of the entity play no part in the delete.
      statement.bindLong(1, entity.id)
    }
  }

  private val __updateAdapterOfAppointment: EntityDeleteOrUpdateAdapter<Appointment> = object : EntityDeleteOrUpdateAdapter<Appointment>() {
    // OR ABORT fails the statement on a constraint conflict. Position 11 is the WHERE id, bound
    // after the ten columns, so an entity whose id matches no row changes nothing.
    protected override fun createQuery(): String = "UPDATE OR ABORT `appointments` SET `id` = ?,`title` = ?,`location` = ?,`notes` = ?,`startTime` = ?,`endTime` = ?,`reminderEnabled` = ?,`voiceNotePath` = ?,`caseId` = ?,`caseTitle` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Appointment) {
      bindColumns(statement, entity)
      statement.bindLong(11, entity.id)
    }
  }

  /** Binds positions 1..10 in the column order of the table. */
  private fun bindColumns(statement: SQLiteStatement, entity: Appointment) {
    // The raw id goes to position 1; an id of 0 relies on the nullif in the insert query.
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.location)
    statement.bindText(4, entity.notes)
    statement.bindLong(5, entity.startTime)
    statement.bindLong(6, entity.endTime)
    // Stored as 1 or 0; readAll maps any nonzero value back to true.
    statement.bindLong(7, if (entity.reminderEnabled) 1L else 0L)
    val _voice = entity.voiceNotePath
    // The three nullable fields are bound as SQL NULL rather than skipped, so positions stay
    // aligned for the update's eleventh parameter.
    if (_voice == null) statement.bindNull(8) else statement.bindText(8, _voice)
    val _caseId = entity.caseId
    if (_caseId == null) statement.bindNull(9) else statement.bindLong(9, _caseId)
    val _caseTitle = entity.caseTitle
    if (_caseTitle == null) statement.bindNull(10) else statement.bindText(10, _caseTitle)
  }

  private fun readAll(_stmt: SQLiteStatement): List<Appointment> {
    // Indexes are looked up by name once per query, so the column order of SELECT * doesn't
    // matter; a missing column throws.
    val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _cLocation: Int = getColumnIndexOrThrow(_stmt, "location")
    val _cNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
    val _cStart: Int = getColumnIndexOrThrow(_stmt, "startTime")
    val _cEnd: Int = getColumnIndexOrThrow(_stmt, "endTime")
    val _cReminder: Int = getColumnIndexOrThrow(_stmt, "reminderEnabled")
    val _cVoice: Int = getColumnIndexOrThrow(_stmt, "voiceNotePath")
    val _cCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
    val _cCaseTitle: Int = getColumnIndexOrThrow(_stmt, "caseTitle")
    val _result: MutableList<Appointment> = mutableListOf()
    // Each step() moves to the next row until it returns false; an empty result gives an empty
    // list.
    while (_stmt.step()) {
      _result.add(Appointment(
        id = _stmt.getLong(_cId),
        title = _stmt.getText(_cTitle),
        location = _stmt.getText(_cLocation),
        notes = _stmt.getText(_cNotes),
        startTime = _stmt.getLong(_cStart),
        endTime = _stmt.getLong(_cEnd),
        reminderEnabled = _stmt.getLong(_cReminder).toInt() != 0,
        voiceNotePath = if (_stmt.isNull(_cVoice)) null else _stmt.getText(_cVoice),
        caseId = if (_stmt.isNull(_cCaseId)) null else _stmt.getLong(_cCaseId),
        caseTitle = if (_stmt.isNull(_cCaseTitle)) null else _stmt.getText(_cCaseTitle)
      ))
    }
    return _result
  }

  /**
   * Reads once on a read-only connection outside a transaction. The args bind to positions 1, 2
   * and so on, in the order given.
   */
  private suspend fun queryList(_sql: String, vararg args: Long): List<Appointment> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, v -> _stmt.bindLong(i + 1, v) }
      readAll(_stmt)
    } finally {
      // Closed in finally, so the statement is released even when reading throws.
      _stmt.close()
    }
  }

  /**
   * Watches only the appointments table; each change there reruns the query and emits a fresh
   * list.
   */
  private fun queryFlow(_sql: String, vararg args: Long): Flow<List<Appointment>> = createFlow(__db, false, arrayOf("appointments")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, v -> _stmt.bindLong(i + 1, v) }
      readAll(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun insertAppointment(appointment: Appointment): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppointment.insertAndReturnId(_connection, appointment)
  }

  public override suspend fun updateAppointment(appointment: Appointment): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAppointment.handle(_connection, appointment)
  }

  public override suspend fun deleteAppointment(appointment: Appointment): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfAppointment.handle(_connection, appointment)
  }

  public override suspend fun getAppointmentById(id: Long): Appointment? =
    queryList("SELECT * FROM appointments WHERE id = ? LIMIT 1", id).firstOrNull()

  public override fun getAppointmentsForDay(dayStart: Long, dayEnd: Long): Flow<List<Appointment>> =
    queryFlow("SELECT * FROM appointments WHERE startTime >= ? AND startTime <= ? ORDER BY startTime ASC", dayStart, dayEnd)

  public override suspend fun getAllAppointmentsList(): List<Appointment> =
    queryList("SELECT * FROM appointments ORDER BY startTime ASC")

  public override fun getAllAppointments(): Flow<List<Appointment>> =
    queryFlow("SELECT * FROM appointments ORDER BY startTime ASC")

  public companion object {
    // Empty because every column maps straight to a long or text value.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
