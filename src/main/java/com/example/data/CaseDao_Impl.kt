/*
 * Implements the case DAO on top of Room and SQLite for three tables: cases, case_events and
 * case_attachments. Write methods bind entity fields or arguments to a prepared statement and run
 * through performSuspending as writable transactions. One-shot reads run read-only without a
 * transaction and return plain lists. Flow reads go through createFlow, which runs the query again
 * whenever a named table changes. Every read prepares its statement on the connection it is given,
 * finds columns by name, copies each row into an entity and closes the statement in a finally
 * block, while the three insert adapters are built once in init and shared by the insert methods.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Concrete CaseDao that owns no connection of its own: every call borrows one from the
 * RoomDatabase passed to the constructor, so the instance holds no per-call state and can be
 * shared across coroutines.
 */
@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RedundantVisibilityModifier", "LocalVariableName", "MayBeConstant",
    "RedundantSemicolon", "RemoveRedundantQualifierName", "UNUSED_VARIABLE", "UnnecessaryVariable",
    "UnusedBoxWithFunctionReference")
public class CaseDao_Impl(
  __db: RoomDatabase,
) : CaseDao {
  /**
   * Database whose connections all reads and writes borrow; the same instance also feeds
   * table-change tracking to the flows built by createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Reusable insert logic for LegalCase rows, built in init and used only by insertCase.
   */
  private val __insertAdapterOfLegalCase: EntityInsertAdapter<LegalCase>

  /**
   * Reusable insert logic for CaseEvent rows, used only by insertEvent.
   */
  private val __insertAdapterOfCaseEvent: EntityInsertAdapter<CaseEvent>

  /**
   * Reusable insert logic for CaseAttachment rows, used only by insertAttachment.
   */
  private val __insertAdapterOfCaseAttachment: EntityInsertAdapter<CaseAttachment>
  /**
   * The fields are declared without initializers, so they must all be assigned here before any DAO
   * method runs.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLegalCase = object : EntityInsertAdapter<LegalCase>() {
      // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite pick a fresh row id for an
      // integer primary key. Any other id is written as given, and OR REPLACE deletes an existing
      // row with a clashing key before inserting. So saving an edited case with its real id
      // overwrites that case instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cases` (`id`,`title`,`clientName`,`opposingParty`,`plaintiff`,`defendant`,`description`,`filingDate`,`currentStatus`,`caseNumber`,`courtBranch`,`courtAuthority`,`hearingDate`,`hearingTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and must follow the column order in createQuery: 1 is
      // id, 2 is title and so on up to 14 for hearingTime. Adding a column means changing both the
      // list and these indices together.
      protected override fun bind(statement: SQLiteStatement, entity: LegalCase) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.clientName)
        statement.bindText(4, entity.opposingParty)
        statement.bindText(5, entity.plaintiff)
        statement.bindText(6, entity.defendant)
        statement.bindText(7, entity.description)
        statement.bindText(8, entity.filingDate)
        statement.bindText(9, entity.currentStatus)
        statement.bindText(10, entity.caseNumber)
        statement.bindText(11, entity.courtBranch)
        statement.bindText(12, entity.courtAuthority)
        statement.bindText(13, entity.hearingDate)
        statement.bindText(14, entity.hearingTime)
      }
    }
    this.__insertAdapterOfCaseEvent = object : EntityInsertAdapter<CaseEvent>() {
      // Same id rule as the cases insert: an event with id 0 gets a new row id, and a nonzero id
      // replaces the row already stored under it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `case_events` (`id`,`caseId`,`date`,`description`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CaseEvent) {
        statement.bindLong(1, entity.id)
        // caseId is written as a plain number; this statement does not check that a matching case
        // exists.
        statement.bindLong(2, entity.caseId)
        statement.bindText(3, entity.date)
        statement.bindText(4, entity.description)
      }
    }
    this.__insertAdapterOfCaseAttachment = object : EntityInsertAdapter<CaseAttachment>() {
      // Attachments follow the same pattern: id 0 is sent as NULL for a new row, and any other id
      // overwrites the row with that id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `case_attachments` (`id`,`caseId`,`fileName`,`filePath`,`fileType`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CaseAttachment) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.caseId)
        statement.bindText(3, entity.fileName)
        statement.bindText(4, entity.filePath)
        statement.bindText(5, entity.fileType)
        // createdAt is stored as an integer, and both attachment-by-case queries sort on it, so
        // its scale decides the listing order.
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  /**
   * Runs the insert in a writable transaction (read-only false, transaction true) and returns the
   * row id SQLite assigned or reused. For example, a case passed with id 0 into a table whose last
   * row id is 6 comes back as 7, while a case passed with id 3 comes back as 3 after replacing row
   * 3.
   */
  public override suspend fun insertCase(legalCase: LegalCase): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfLegalCase.insertAndReturnId(_connection, legalCase)
    _result
  }

  /**
   * Same transaction and return rule as insertCase; the returned id is what later calls such as
   * deleteEventById expect.
   */
  public override suspend fun insertEvent(event: CaseEvent): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCaseEvent.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Same transaction and return rule as insertCase, for an attachment row.
   */
  public override suspend fun insertAttachment(attachment: CaseAttachment): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCaseAttachment.insertAndReturnId(_connection, attachment)
    _result
  }

  /**
   * Returns a cold Flow that runs the query when collected and again each time the cases table is
   * written, emitting the full list newest id first.
   */
  public override fun getAllCases(): Flow<List<LegalCase>> {
    val _sql: String = "SELECT * FROM cases ORDER BY id DESC"
    // The false argument means each re-run is not wrapped in a transaction, and arrayOf("cases")
    // is the only table watched, so changes to events or attachments do not trigger a new emission
    // here.
    return createFlow(__db, false, arrayOf("cases")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name, so the SELECT * column order does not matter; a
        // renamed or missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfOpposingParty: Int = getColumnIndexOrThrow(_stmt, "opposingParty")
        val _columnIndexOfPlaintiff: Int = getColumnIndexOrThrow(_stmt, "plaintiff")
        val _columnIndexOfDefendant: Int = getColumnIndexOrThrow(_stmt, "defendant")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFilingDate: Int = getColumnIndexOrThrow(_stmt, "filingDate")
        val _columnIndexOfCurrentStatus: Int = getColumnIndexOrThrow(_stmt, "currentStatus")
        val _columnIndexOfCaseNumber: Int = getColumnIndexOrThrow(_stmt, "caseNumber")
        val _columnIndexOfCourtBranch: Int = getColumnIndexOrThrow(_stmt, "courtBranch")
        val _columnIndexOfCourtAuthority: Int = getColumnIndexOrThrow(_stmt, "courtAuthority")
        val _columnIndexOfHearingDate: Int = getColumnIndexOrThrow(_stmt, "hearingDate")
        val _columnIndexOfHearingTime: Int = getColumnIndexOrThrow(_stmt, "hearingTime")
        // An empty table leaves this list empty rather than returning null.
        val _result: MutableList<LegalCase> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so each pass builds
        // exactly one LegalCase.
        while (_stmt.step()) {
          val _item: LegalCase
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpOpposingParty: String
          _tmpOpposingParty = _stmt.getText(_columnIndexOfOpposingParty)
          val _tmpPlaintiff: String
          _tmpPlaintiff = _stmt.getText(_columnIndexOfPlaintiff)
          val _tmpDefendant: String
          _tmpDefendant = _stmt.getText(_columnIndexOfDefendant)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFilingDate: String
          _tmpFilingDate = _stmt.getText(_columnIndexOfFilingDate)
          val _tmpCurrentStatus: String
          _tmpCurrentStatus = _stmt.getText(_columnIndexOfCurrentStatus)
          val _tmpCaseNumber: String
          _tmpCaseNumber = _stmt.getText(_columnIndexOfCaseNumber)
          val _tmpCourtBranch: String
          _tmpCourtBranch = _stmt.getText(_columnIndexOfCourtBranch)
          val _tmpCourtAuthority: String
          _tmpCourtAuthority = _stmt.getText(_columnIndexOfCourtAuthority)
          val _tmpHearingDate: String
          _tmpHearingDate = _stmt.getText(_columnIndexOfHearingDate)
          val _tmpHearingTime: String
          _tmpHearingTime = _stmt.getText(_columnIndexOfHearingTime)
          // Arguments are positional and must match LegalCase's constructor order, which is the
          // same order as the insert's column list.
          _item = LegalCase(_tmpId,_tmpTitle,_tmpClientName,_tmpOpposingParty,_tmpPlaintiff,_tmpDefendant,_tmpDescription,_tmpFilingDate,_tmpCurrentStatus,_tmpCaseNumber,_tmpCourtBranch,_tmpCourtAuthority,_tmpHearingDate,_tmpHearingTime)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a row
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot copy of the same query as getAllCases, for callers that need the current rows once
   * instead of a stream of updates.
   */
  public override suspend fun getAllCasesList(): List<LegalCase> {
    val _sql: String = "SELECT * FROM cases ORDER BY id DESC"
    // Read-only and outside a transaction (true, false), so a write made by another coroutine can
    // land between this call and the caller's next one.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfOpposingParty: Int = getColumnIndexOrThrow(_stmt, "opposingParty")
        val _columnIndexOfPlaintiff: Int = getColumnIndexOrThrow(_stmt, "plaintiff")
        val _columnIndexOfDefendant: Int = getColumnIndexOrThrow(_stmt, "defendant")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFilingDate: Int = getColumnIndexOrThrow(_stmt, "filingDate")
        val _columnIndexOfCurrentStatus: Int = getColumnIndexOrThrow(_stmt, "currentStatus")
        val _columnIndexOfCaseNumber: Int = getColumnIndexOrThrow(_stmt, "caseNumber")
        val _columnIndexOfCourtBranch: Int = getColumnIndexOrThrow(_stmt, "courtBranch")
        val _columnIndexOfCourtAuthority: Int = getColumnIndexOrThrow(_stmt, "courtAuthority")
        val _columnIndexOfHearingDate: Int = getColumnIndexOrThrow(_stmt, "hearingDate")
        val _columnIndexOfHearingTime: Int = getColumnIndexOrThrow(_stmt, "hearingTime")
        val _result: MutableList<LegalCase> = mutableListOf()
        while (_stmt.step()) {
          val _item: LegalCase
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpOpposingParty: String
          _tmpOpposingParty = _stmt.getText(_columnIndexOfOpposingParty)
          val _tmpPlaintiff: String
          _tmpPlaintiff = _stmt.getText(_columnIndexOfPlaintiff)
          val _tmpDefendant: String
          _tmpDefendant = _stmt.getText(_columnIndexOfDefendant)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFilingDate: String
          _tmpFilingDate = _stmt.getText(_columnIndexOfFilingDate)
          val _tmpCurrentStatus: String
          _tmpCurrentStatus = _stmt.getText(_columnIndexOfCurrentStatus)
          val _tmpCaseNumber: String
          _tmpCaseNumber = _stmt.getText(_columnIndexOfCaseNumber)
          val _tmpCourtBranch: String
          _tmpCourtBranch = _stmt.getText(_columnIndexOfCourtBranch)
          val _tmpCourtAuthority: String
          _tmpCourtAuthority = _stmt.getText(_columnIndexOfCourtAuthority)
          val _tmpHearingDate: String
          _tmpHearingDate = _stmt.getText(_columnIndexOfHearingDate)
          val _tmpHearingTime: String
          _tmpHearingTime = _stmt.getText(_columnIndexOfHearingTime)
          _item = LegalCase(_tmpId,_tmpTitle,_tmpClientName,_tmpOpposingParty,_tmpPlaintiff,_tmpDefendant,_tmpDescription,_tmpFilingDate,_tmpCurrentStatus,_tmpCaseNumber,_tmpCourtBranch,_tmpCourtAuthority,_tmpHearingDate,_tmpHearingTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the case with the given id, emitting null while no such row exists and re-emitting
   * after any write to the cases table, even one that touches other rows.
   */
  public override fun getCaseById(id: Long): Flow<LegalCase?> {
    val _sql: String = "SELECT * FROM cases WHERE id = ?"
    return createFlow(__db, false, arrayOf("cases")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound at position 1; positions start at 1, not 0.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfClientName: Int = getColumnIndexOrThrow(_stmt, "clientName")
        val _columnIndexOfOpposingParty: Int = getColumnIndexOrThrow(_stmt, "opposingParty")
        val _columnIndexOfPlaintiff: Int = getColumnIndexOrThrow(_stmt, "plaintiff")
        val _columnIndexOfDefendant: Int = getColumnIndexOrThrow(_stmt, "defendant")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFilingDate: Int = getColumnIndexOrThrow(_stmt, "filingDate")
        val _columnIndexOfCurrentStatus: Int = getColumnIndexOrThrow(_stmt, "currentStatus")
        val _columnIndexOfCaseNumber: Int = getColumnIndexOrThrow(_stmt, "caseNumber")
        val _columnIndexOfCourtBranch: Int = getColumnIndexOrThrow(_stmt, "courtBranch")
        val _columnIndexOfCourtAuthority: Int = getColumnIndexOrThrow(_stmt, "courtAuthority")
        val _columnIndexOfHearingDate: Int = getColumnIndexOrThrow(_stmt, "hearingDate")
        val _columnIndexOfHearingTime: Int = getColumnIndexOrThrow(_stmt, "hearingTime")
        // Only the first row is read: if step() finds none the result is null, and any further
        // rows are ignored.
        val _result: LegalCase?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpClientName: String
          _tmpClientName = _stmt.getText(_columnIndexOfClientName)
          val _tmpOpposingParty: String
          _tmpOpposingParty = _stmt.getText(_columnIndexOfOpposingParty)
          val _tmpPlaintiff: String
          _tmpPlaintiff = _stmt.getText(_columnIndexOfPlaintiff)
          val _tmpDefendant: String
          _tmpDefendant = _stmt.getText(_columnIndexOfDefendant)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFilingDate: String
          _tmpFilingDate = _stmt.getText(_columnIndexOfFilingDate)
          val _tmpCurrentStatus: String
          _tmpCurrentStatus = _stmt.getText(_columnIndexOfCurrentStatus)
          val _tmpCaseNumber: String
          _tmpCaseNumber = _stmt.getText(_columnIndexOfCaseNumber)
          val _tmpCourtBranch: String
          _tmpCourtBranch = _stmt.getText(_columnIndexOfCourtBranch)
          val _tmpCourtAuthority: String
          _tmpCourtAuthority = _stmt.getText(_columnIndexOfCourtAuthority)
          val _tmpHearingDate: String
          _tmpHearingDate = _stmt.getText(_columnIndexOfHearingDate)
          val _tmpHearingTime: String
          _tmpHearingTime = _stmt.getText(_columnIndexOfHearingTime)
          // Built from the same fourteen columns as the list queries, in the constructor's
          // positional order.
          _result = LegalCase(_tmpId,_tmpTitle,_tmpClientName,_tmpOpposingParty,_tmpPlaintiff,_tmpDefendant,_tmpDescription,_tmpFilingDate,_tmpCurrentStatus,_tmpCaseNumber,_tmpCourtBranch,_tmpCourtAuthority,_tmpHearingDate,_tmpHearingTime)
        } else {
          // A missing id is not an error; collectors see null, for example right after
          // deleteCaseById removes the row.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams one case's events, oldest id first, and re-emits on any write to case_events,
   * including writes for other cases.
   */
  public override fun getEventsForCase(caseId: Long): Flow<List<CaseEvent>> {
    val _sql: String = "SELECT * FROM case_events WHERE caseId = ? ORDER BY id ASC"
    // Only case_events is watched, so deleting or editing the parent case does not by itself
    // produce a new emission here.
    return createFlow(__db, false, arrayOf("case_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The case id is bound as a long at position 1; an id with no events yields an empty list.
        _stmt.bindLong(_argIndex, caseId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<CaseEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaseEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCaseId: Long
          _tmpCaseId = _stmt.getLong(_columnIndexOfCaseId)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          // Positional order here is id, caseId, date, description, matching the event insert's
          // column list.
          _item = CaseEvent(_tmpId,_tmpCaseId,_tmpDate,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getEventsForCase with the same filter and oldest-first order.
   */
  public override suspend fun getEventsListForCase(caseId: Long): List<CaseEvent> {
    val _sql: String = "SELECT * FROM case_events WHERE caseId = ? ORDER BY id ASC"
    // Read-only and outside a transaction, as for the other one-shot lists.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, caseId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<CaseEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaseEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCaseId: Long
          _tmpCaseId = _stmt.getLong(_columnIndexOfCaseId)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _item = CaseEvent(_tmpId,_tmpCaseId,_tmpDate,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every event of every case; with no ORDER BY the row order is whatever SQLite produces
   * and must not be relied on.
   */
  public override suspend fun getAllEventsList(): List<CaseEvent> {
    val _sql: String = "SELECT * FROM case_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _result: MutableList<CaseEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaseEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCaseId: Long
          _tmpCaseId = _stmt.getLong(_columnIndexOfCaseId)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          _item = CaseEvent(_tmpId,_tmpCaseId,_tmpDate,_tmpDescription)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams one case's attachments newest first by createdAt, re-emitting on any write to
   * case_attachments. The one-shot variant below sorts the other way, so code that swaps between
   * them sees reversed order.
   */
  public override fun getAttachmentsForCase(caseId: Long): Flow<List<CaseAttachment>> {
    val _sql: String = "SELECT * FROM case_attachments WHERE caseId = ? ORDER BY createdAt DESC"
    // Only case_attachments is watched; renames through updateAttachmentName and deletes both
    // trigger a new list.
    return createFlow(__db, false, arrayOf("case_attachments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, caseId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileType: Int = getColumnIndexOrThrow(_stmt, "fileType")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CaseAttachment> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaseAttachment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCaseId: Long
          _tmpCaseId = _stmt.getLong(_columnIndexOfCaseId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpCreatedAt: Long
          // createdAt is read as a long to match how the insert binds it.
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Positional order here is id, caseId, fileName, filePath, fileType, createdAt, as in
          // the insert.
          _item = CaseAttachment(_tmpId,_tmpCaseId,_tmpFileName,_tmpFilePath,_tmpFileType,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of one case's attachments, oldest first (ASC), unlike the newest-first Flow
   * above.
   */
  public override suspend fun getAttachmentsListForCase(caseId: Long): List<CaseAttachment> {
    val _sql: String = "SELECT * FROM case_attachments WHERE caseId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The case id fills the only placeholder; an unknown id gives an empty list.
        _stmt.bindLong(_argIndex, caseId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileType: Int = getColumnIndexOrThrow(_stmt, "fileType")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CaseAttachment> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaseAttachment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCaseId: Long
          _tmpCaseId = _stmt.getLong(_columnIndexOfCaseId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = CaseAttachment(_tmpId,_tmpCaseId,_tmpFileName,_tmpFilePath,_tmpFileType,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every attachment of every case with no ORDER BY, so the order is unspecified.
   */
  public override suspend fun getAllAttachmentsList(): List<CaseAttachment> {
    val _sql: String = "SELECT * FROM case_attachments"
    // Read-only, no transaction; a file added at the same moment may or may not be included.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaseId: Int = getColumnIndexOrThrow(_stmt, "caseId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileType: Int = getColumnIndexOrThrow(_stmt, "fileType")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<CaseAttachment> = mutableListOf()
        while (_stmt.step()) {
          val _item: CaseAttachment
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCaseId: Long
          _tmpCaseId = _stmt.getLong(_columnIndexOfCaseId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileType: String
          _tmpFileType = _stmt.getText(_columnIndexOfFileType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = CaseAttachment(_tmpId,_tmpCaseId,_tmpFileName,_tmpFilePath,_tmpFileType,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the case row inside a writable transaction; a write to cases makes getAllCases and
   * getCaseById flows emit again.
   */
  public override suspend fun deleteCaseById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM cases WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // A single step() runs the DELETE; no row count is read, so an unknown id passes silently.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one event by its own id, not by caseId, inside a writable transaction that wakes any
   * flows watching case_events.
   */
  public override suspend fun deleteEventById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM case_events WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // An id that matches no row deletes nothing and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the stored fileName; filePath and the other columns keep their values.
   */
  public override suspend fun updateAttachmentName(id: Long, newName: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE case_attachments SET fileName = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // newName fills the first placeholder, the SET value, and id fills the second, the WHERE
      // value; swapping them would bind text where the id is compared.
      _stmt.bindText(_argIndex, newName)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // A missing id updates zero rows without any error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes one attachment row by id; any file at filePath is not touched by this statement.
   */
  public override suspend fun deleteAttachmentById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM case_attachments WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // As with the other deletes, an unknown id is silently ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column maps directly to Long or String, so this DAO needs no type converters and the
     * list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
