/*
 * Stores and reads chat sessions and their messages through Room's SQLite connection. Most reads
 * come in two forms: a Flow built with createFlow that re-runs its query whenever a named table is
 * written, and a one-shot suspend read through performSuspending in a read-only connection.
 * Inserts go through the two EntityInsertAdapters, while deletes and the title update share the
 * private write helper in a write transaction. readSessions and readMessages turn a prepared,
 * unstepped statement into entities.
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
 * Implements ChatDao over the `chat_sessions` and `chat_messages` tables.
 */
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao {
  private val __db: RoomDatabase = __db

  /**
   * An id of 0 is turned into NULL by nullif, so SQLite assigns a new rowid; a nonzero id that
   * already exists makes INSERT OR REPLACE overwrite that row.
   */
  private val __insertAdapterOfChatSession: EntityInsertAdapter<ChatSession> = object : EntityInsertAdapter<ChatSession>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_sessions` (`id`,`title`,`createdAt`) VALUES (nullif(?, 0),?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChatSession) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.createdAt)
    }
  }

  /**
   * Same id rule as the session adapter; imageUri is the only nullable column and is bound with
   * bindNull when absent.
   */
  private val __insertAdapterOfChatMessageEntity: EntityInsertAdapter<ChatMessageEntity> = object : EntityInsertAdapter<ChatMessageEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_messages` (`id`,`sessionId`,`role`,`text`,`imageUri`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChatMessageEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.sessionId)
      statement.bindText(3, entity.role)
      statement.bindText(4, entity.text)
      val _imageUri = entity.imageUri
      if (_imageUri == null) statement.bindNull(5) else statement.bindText(5, _imageUri)
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * Column positions are looked up by name once before stepping; getColumnIndexOrThrow throws if
   * the result lacks a column, and a query with no rows gives an empty list.
   */
  private fun readSessions(_stmt: SQLiteStatement): List<ChatSession> {
    val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _result: MutableList<ChatSession> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ChatSession(_stmt.getLong(_cId), _stmt.getText(_cTitle), _stmt.getLong(_cCreatedAt)))
    }
    return _result
  }

  /**
   * A SQL NULL in imageUri is read back as null instead of going through getText.
   */
  private fun readMessages(_stmt: SQLiteStatement): List<ChatMessageEntity> {
    val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
    val _cRole: Int = getColumnIndexOrThrow(_stmt, "role")
    val _cText: Int = getColumnIndexOrThrow(_stmt, "text")
    val _cImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
    val _cCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _result: MutableList<ChatMessageEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ChatMessageEntity(
        _stmt.getLong(_cId), _stmt.getLong(_cSessionId), _stmt.getText(_cRole), _stmt.getText(_cText),
        if (_stmt.isNull(_cImageUri)) null else _stmt.getText(_cImageUri), _stmt.getLong(_cCreatedAt)
      ))
    }
    return _result
  }

  /** Runs a write statement with the given Long/String arguments bound in order. */
  private suspend fun write(_sql: String, vararg args: Any) = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Placeholders are numbered from 1, so args[0] fills the first ?; any argument that is not a
    // Long is cast to String, so only Long and String may be passed. The statement is closed even
    // when binding or stepping throws.
    try {
      args.forEachIndexed { i, v -> if (v is Long) _stmt.bindLong(i + 1, v) else _stmt.bindText(i + 1, v as String) }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Newest first; a new list is emitted after each write to chat_sessions, while writes to
   * chat_messages alone do not re-run it.
   */
  public override fun getAllSessions(): Flow<List<ChatSession>> = createFlow(__db, false, arrayOf("chat_sessions")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM chat_sessions ORDER BY createdAt DESC")
    try {
      readSessions(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getAllSessionsList(): List<ChatSession> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM chat_sessions ORDER BY createdAt DESC")
    try {
      readSessions(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs in a write transaction and returns the rowid of the inserted or replaced row.
   */
  public override suspend fun insertSession(session: ChatSession): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatSession.insertAndReturnId(_connection, session)
  }

  /**
   * An id with no matching row deletes nothing and raises no error.
   */
  public override suspend fun deleteSession(sessionId: Long) {
    write("DELETE FROM chat_sessions WHERE id = ?", sessionId)
  }

  /**
   * Arguments follow placeholder order: the title fills the SET clause, then the id fills WHERE.
   */
  public override suspend fun updateSessionTitle(sessionId: Long, title: String) {
    write("UPDATE chat_sessions SET title = ? WHERE id = ?", title, sessionId)
  }

  /**
   * Oldest first; the Flow re-runs on any write to chat_messages, including writes for other
   * sessions.
   */
  public override fun getMessagesForSession(sessionId: Long): Flow<List<ChatMessageEntity>> = createFlow(__db, false, arrayOf("chat_messages")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM chat_messages WHERE sessionId = ? ORDER BY createdAt ASC")
    try {
      _stmt.bindLong(1, sessionId)
      readMessages(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun getMessagesListForSession(sessionId: Long): List<ChatMessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM chat_messages WHERE sessionId = ? ORDER BY createdAt ASC")
    try {
      _stmt.bindLong(1, sessionId)
      readMessages(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * There is no ORDER BY, so rows come in whatever order SQLite returns them.
   */
  public override suspend fun getAllMessagesList(): List<ChatMessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM chat_messages")
    try {
      readMessages(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun insertMessage(message: ChatMessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatMessageEntity.insertAndReturnId(_connection, message)
  }

  public override suspend fun deleteMessagesForSession(sessionId: Long) {
    write("DELETE FROM chat_messages WHERE sessionId = ?", sessionId)
  }

  /**
   * The query is wrapped in % on both sides, so "tax" matches a message reading "Syntax error".
   * DISTINCT returns each session id once even when many of its messages match, and the id is read
   * from column 0.
   */
  public override suspend fun searchSessionIdsByMessageContent(query: String): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT DISTINCT sessionId FROM chat_messages WHERE text LIKE '%' || ? || '%'")
    try {
      _stmt.bindText(1, query)
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getLong(0))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed because every stored field is a Long, a String or a nullable
   * String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
