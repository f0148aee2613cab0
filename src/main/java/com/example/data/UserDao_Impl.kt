package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements UserDao over the `users` table. Writes run inside a transaction; the two updates
 * return the number of rows changed (0 when no user has that id).
 */
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfUser: EntityInsertAdapter<User> = object : EntityInsertAdapter<User>() {
    // id 0 becomes NULL, so SQLite assigns a new key.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `users` (`id`,`fullName`,`phoneNumber`,`email`,`passwordHash`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: User) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.fullName)
      statement.bindText(3, entity.phoneNumber)
      statement.bindText(4, entity.email)
      statement.bindText(5, entity.passwordHash)
    }
  }

  public override suspend fun getUserByEmail(email: String): User? {
    val _sql: String = "SELECT * FROM users WHERE email = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, email)
        val _cId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _cFullName: Int = getColumnIndexOrThrow(_stmt, "fullName")
        val _cPhone: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _cEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _cHash: Int = getColumnIndexOrThrow(_stmt, "passwordHash")
        if (_stmt.step()) {
          User(_stmt.getLong(_cId), _stmt.getText(_cFullName), _stmt.getText(_cPhone), _stmt.getText(_cEmail), _stmt.getText(_cHash))
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /** Returns the new row's id. */
  public override suspend fun insertUser(user: User): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUser.insertAndReturnId(_connection, user)
  }

  public override suspend fun updatePassword(userId: Long, newPasswordHash: String): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE users SET passwordHash = ? WHERE id = ?")
    try {
      _stmt.bindText(1, newPasswordHash)
      _stmt.bindLong(2, userId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateUser(id: Long, fullName: String, phoneNumber: String, passwordHash: String): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE users SET fullName = ?, phoneNumber = ?, passwordHash = ? WHERE id = ?")
    try {
      _stmt.bindText(1, fullName)
      _stmt.bindText(2, phoneNumber)
      _stmt.bindText(3, passwordHash)
      _stmt.bindLong(4, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
