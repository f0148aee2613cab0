package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  private val _bookDao: Lazy<BookDao> = lazy {
    BookDao_Impl(this)
  }

  private val _articleDao: Lazy<ArticleDao> = lazy {
    ArticleDao_Impl(this)
  }

  private val _appointmentDao: Lazy<AppointmentDao> = lazy {
    AppointmentDao_Impl(this)
  }

  private val _caseDao: Lazy<CaseDao> = lazy {
    CaseDao_Impl(this)
  }

  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  private val _lawDao: Lazy<LawDao> = lazy {
    LawDao_Impl(this)
  }

  private val _scannedDocumentDao: Lazy<ScannedDocumentDao> = lazy {
    ScannedDocumentDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13,
        "dc46fb6348161fadbca8ea99c2d28850", "f45caf31b2e33ad6eb5718f20f17342d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fullName` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `email` TEXT NOT NULL, `passwordHash` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `description` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `filePath` TEXT, `isAsset` INTEGER NOT NULL, `coverImagePath` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `book_pages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` INTEGER NOT NULL, `pageNumber` INTEGER NOT NULL, `content` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `articles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `author` TEXT NOT NULL, `date` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `appointments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `location` TEXT NOT NULL, `notes` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `reminderEnabled` INTEGER NOT NULL, `voiceNotePath` TEXT, `caseId` INTEGER, `caseTitle` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cases` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `clientName` TEXT NOT NULL, `opposingParty` TEXT NOT NULL, `plaintiff` TEXT NOT NULL, `defendant` TEXT NOT NULL, `description` TEXT NOT NULL, `filingDate` TEXT NOT NULL, `currentStatus` TEXT NOT NULL, `caseNumber` TEXT NOT NULL, `courtBranch` TEXT NOT NULL, `courtAuthority` TEXT NOT NULL, `hearingDate` TEXT NOT NULL, `hearingTime` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `case_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `caseId` INTEGER NOT NULL, `date` TEXT NOT NULL, `description` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `case_attachments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `caseId` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT NOT NULL, `fileType` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `role` TEXT NOT NULL, `text` TEXT NOT NULL, `imageUri` TEXT, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `law_articles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lawTitle` TEXT NOT NULL, `category` TEXT NOT NULL, `chapter` TEXT NOT NULL, `section` TEXT NOT NULL, `articleNumber` TEXT NOT NULL, `articleNumberInt` INTEGER NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `note` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `userNote` TEXT NOT NULL, `tags` TEXT NOT NULL, `lastViewedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_lawTitle` ON `law_articles` (`lawTitle`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_category` ON `law_articles` (`category`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_articleNumber` ON `law_articles` (`articleNumber`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_articleNumberInt` ON `law_articles` (`articleNumberInt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_isFavorite` ON `law_articles` (`isFavorite`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_lastViewedAt` ON `law_articles` (`lastViewedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_lawTitle_articleNumberInt` ON `law_articles` (`lawTitle`, `articleNumberInt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_category_lawTitle` ON `law_articles` (`category`, `lawTitle`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `legal_search_cache` (`cacheKey` TEXT NOT NULL, `rawQuery` TEXT NOT NULL, `normalizedQuery` TEXT NOT NULL, `matchMode` TEXT NOT NULL, `selectedCategory` TEXT NOT NULL, `selectedLaw` TEXT NOT NULL, `onlyFavorites` INTEGER NOT NULL, `resultIdsCsv` TEXT NOT NULL, `resultSnapshotsJson` TEXT NOT NULL, `resultCount` INTEGER NOT NULL, `hitCount` INTEGER NOT NULL, `lastAccessedAt` INTEGER NOT NULL, PRIMARY KEY(`cacheKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_legal_search_cache_normalizedQuery` ON `legal_search_cache` (`normalizedQuery`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_legal_search_cache_hitCount_lastAccessedAt` ON `legal_search_cache` (`hitCount`, `lastAccessedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_legal_search_cache_lastAccessedAt` ON `legal_search_cache` (`lastAccessedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scanned_documents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `documentName` TEXT NOT NULL, `pageCount` INTEGER NOT NULL, `fullExtractedText` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `pdfPath` TEXT, `thumbnailUri` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scanned_pages_ocr` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `documentId` INTEGER NOT NULL, `pageNumber` INTEGER NOT NULL, `extractedText` TEXT NOT NULL, `confidence` REAL NOT NULL, `imagePath` TEXT, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dc46fb6348161fadbca8ea99c2d28850')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `users`")
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `book_pages`")
        connection.execSQL("DROP TABLE IF EXISTS `articles`")
        connection.execSQL("DROP TABLE IF EXISTS `appointments`")
        connection.execSQL("DROP TABLE IF EXISTS `cases`")
        connection.execSQL("DROP TABLE IF EXISTS `case_events`")
        connection.execSQL("DROP TABLE IF EXISTS `case_attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `law_articles`")
        connection.execSQL("DROP TABLE IF EXISTS `legal_search_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `scanned_documents`")
        connection.execSQL("DROP TABLE IF EXISTS `scanned_pages_ocr`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUsers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("email", TableInfo.Column("email", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("passwordHash", TableInfo.Column("passwordHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        val _existingUsers: TableInfo = TableInfo.read(connection, "users")
        if (!_infoUsers.equals(_existingUsers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |users(com.example.data.User).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("filePath", TableInfo.Column("filePath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("isAsset", TableInfo.Column("isAsset", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("coverImagePath", TableInfo.Column("coverImagePath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks,
            _indicesBooks)
        val _existingBooks: TableInfo = TableInfo.read(connection, "books")
        if (!_infoBooks.equals(_existingBooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |books(com.example.data.Book).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        val _columnsBookPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookPages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBookPages.put("bookId", TableInfo.Column("bookId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBookPages.put("pageNumber", TableInfo.Column("pageNumber", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBookPages.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookPages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBookPages: TableInfo = TableInfo("book_pages", _columnsBookPages,
            _foreignKeysBookPages, _indicesBookPages)
        val _existingBookPages: TableInfo = TableInfo.read(connection, "book_pages")
        if (!_infoBookPages.equals(_existingBookPages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |book_pages(com.example.data.BookPage).
              | Expected:
              |""".trimMargin() + _infoBookPages + """
              |
              | Found:
              |""".trimMargin() + _existingBookPages)
        }
        val _columnsArticles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsArticles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArticles.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArticles.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArticles.put("author", TableInfo.Column("author", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsArticles.put("date", TableInfo.Column("date", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysArticles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesArticles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoArticles: TableInfo = TableInfo("articles", _columnsArticles, _foreignKeysArticles,
            _indicesArticles)
        val _existingArticles: TableInfo = TableInfo.read(connection, "articles")
        if (!_infoArticles.equals(_existingArticles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |articles(com.example.data.Article).
              | Expected:
              |""".trimMargin() + _infoArticles + """
              |
              | Found:
              |""".trimMargin() + _existingArticles)
        }
        val _columnsAppointments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAppointments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("location", TableInfo.Column("location", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("reminderEnabled", TableInfo.Column("reminderEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("voiceNotePath", TableInfo.Column("voiceNotePath", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("caseId", TableInfo.Column("caseId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAppointments.put("caseTitle", TableInfo.Column("caseTitle", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAppointments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppointments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppointments: TableInfo = TableInfo("appointments", _columnsAppointments,
            _foreignKeysAppointments, _indicesAppointments)
        val _existingAppointments: TableInfo = TableInfo.read(connection, "appointments")
        if (!_infoAppointments.equals(_existingAppointments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |appointments(com.example.data.Appointment).
              | Expected:
              |""".trimMargin() + _infoAppointments + """
              |
              | Found:
              |""".trimMargin() + _existingAppointments)
        }
        val _columnsCases: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCases.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("clientName", TableInfo.Column("clientName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("opposingParty", TableInfo.Column("opposingParty", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("plaintiff", TableInfo.Column("plaintiff", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("defendant", TableInfo.Column("defendant", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("filingDate", TableInfo.Column("filingDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("currentStatus", TableInfo.Column("currentStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("caseNumber", TableInfo.Column("caseNumber", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("courtBranch", TableInfo.Column("courtBranch", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("courtAuthority", TableInfo.Column("courtAuthority", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("hearingDate", TableInfo.Column("hearingDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCases.put("hearingTime", TableInfo.Column("hearingTime", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCases: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCases: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCases: TableInfo = TableInfo("cases", _columnsCases, _foreignKeysCases,
            _indicesCases)
        val _existingCases: TableInfo = TableInfo.read(connection, "cases")
        if (!_infoCases.equals(_existingCases)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cases(com.example.data.LegalCase).
              | Expected:
              |""".trimMargin() + _infoCases + """
              |
              | Found:
              |""".trimMargin() + _existingCases)
        }
        val _columnsCaseEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaseEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseEvents.put("caseId", TableInfo.Column("caseId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseEvents.put("date", TableInfo.Column("date", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseEvents.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaseEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaseEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaseEvents: TableInfo = TableInfo("case_events", _columnsCaseEvents,
            _foreignKeysCaseEvents, _indicesCaseEvents)
        val _existingCaseEvents: TableInfo = TableInfo.read(connection, "case_events")
        if (!_infoCaseEvents.equals(_existingCaseEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |case_events(com.example.data.CaseEvent).
              | Expected:
              |""".trimMargin() + _infoCaseEvents + """
              |
              | Found:
              |""".trimMargin() + _existingCaseEvents)
        }
        val _columnsCaseAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaseAttachments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseAttachments.put("caseId", TableInfo.Column("caseId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseAttachments.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseAttachments.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseAttachments.put("fileType", TableInfo.Column("fileType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaseAttachments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaseAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCaseAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCaseAttachments: TableInfo = TableInfo("case_attachments", _columnsCaseAttachments,
            _foreignKeysCaseAttachments, _indicesCaseAttachments)
        val _existingCaseAttachments: TableInfo = TableInfo.read(connection, "case_attachments")
        if (!_infoCaseAttachments.equals(_existingCaseAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |case_attachments(com.example.data.CaseAttachment).
              | Expected:
              |""".trimMargin() + _infoCaseAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingCaseAttachments)
        }
        val _columnsChatSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatSessions: TableInfo = TableInfo("chat_sessions", _columnsChatSessions,
            _foreignKeysChatSessions, _indicesChatSessions)
        val _existingChatSessions: TableInfo = TableInfo.read(connection, "chat_sessions")
        if (!_infoChatSessions.equals(_existingChatSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_sessions(com.example.data.ChatSession).
              | Expected:
              |""".trimMargin() + _infoChatSessions + """
              |
              | Found:
              |""".trimMargin() + _existingChatSessions)
        }
        val _columnsChatMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("imageUri", TableInfo.Column("imageUri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatMessages: TableInfo = TableInfo("chat_messages", _columnsChatMessages,
            _foreignKeysChatMessages, _indicesChatMessages)
        val _existingChatMessages: TableInfo = TableInfo.read(connection, "chat_messages")
        if (!_infoChatMessages.equals(_existingChatMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_messages(com.example.data.ChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoChatMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatMessages)
        }
        val _columnsLawArticles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLawArticles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("lawTitle", TableInfo.Column("lawTitle", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("chapter", TableInfo.Column("chapter", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("section", TableInfo.Column("section", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("articleNumber", TableInfo.Column("articleNumber", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("articleNumberInt", TableInfo.Column("articleNumberInt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("note", TableInfo.Column("note", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("userNote", TableInfo.Column("userNote", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLawArticles.put("lastViewedAt", TableInfo.Column("lastViewedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLawArticles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLawArticles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_lawTitle", false,
            listOf("lawTitle"), listOf("ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_category", false,
            listOf("category"), listOf("ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_articleNumber", false,
            listOf("articleNumber"), listOf("ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_articleNumberInt", false,
            listOf("articleNumberInt"), listOf("ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_isFavorite", false,
            listOf("isFavorite"), listOf("ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_lastViewedAt", false,
            listOf("lastViewedAt"), listOf("ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_lawTitle_articleNumberInt",
            false, listOf("lawTitle", "articleNumberInt"), listOf("ASC", "ASC")))
        _indicesLawArticles.add(TableInfo.Index("index_law_articles_category_lawTitle", false,
            listOf("category", "lawTitle"), listOf("ASC", "ASC")))
        val _infoLawArticles: TableInfo = TableInfo("law_articles", _columnsLawArticles,
            _foreignKeysLawArticles, _indicesLawArticles)
        val _existingLawArticles: TableInfo = TableInfo.read(connection, "law_articles")
        if (!_infoLawArticles.equals(_existingLawArticles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |law_articles(com.example.data.LawArticle).
              | Expected:
              |""".trimMargin() + _infoLawArticles + """
              |
              | Found:
              |""".trimMargin() + _existingLawArticles)
        }
        val _columnsLegalSearchCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLegalSearchCache.put("cacheKey", TableInfo.Column("cacheKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("rawQuery", TableInfo.Column("rawQuery", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("normalizedQuery", TableInfo.Column("normalizedQuery", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("matchMode", TableInfo.Column("matchMode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("selectedCategory", TableInfo.Column("selectedCategory", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("selectedLaw", TableInfo.Column("selectedLaw", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("onlyFavorites", TableInfo.Column("onlyFavorites", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("resultIdsCsv", TableInfo.Column("resultIdsCsv", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("resultSnapshotsJson", TableInfo.Column("resultSnapshotsJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("resultCount", TableInfo.Column("resultCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("hitCount", TableInfo.Column("hitCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegalSearchCache.put("lastAccessedAt", TableInfo.Column("lastAccessedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLegalSearchCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLegalSearchCache: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLegalSearchCache.add(TableInfo.Index("index_legal_search_cache_normalizedQuery",
            false, listOf("normalizedQuery"), listOf("ASC")))
        _indicesLegalSearchCache.add(TableInfo.Index("index_legal_search_cache_hitCount_lastAccessedAt",
            false, listOf("hitCount", "lastAccessedAt"), listOf("ASC", "ASC")))
        _indicesLegalSearchCache.add(TableInfo.Index("index_legal_search_cache_lastAccessedAt",
            false, listOf("lastAccessedAt"), listOf("ASC")))
        val _infoLegalSearchCache: TableInfo = TableInfo("legal_search_cache",
            _columnsLegalSearchCache, _foreignKeysLegalSearchCache, _indicesLegalSearchCache)
        val _existingLegalSearchCache: TableInfo = TableInfo.read(connection, "legal_search_cache")
        if (!_infoLegalSearchCache.equals(_existingLegalSearchCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |legal_search_cache(com.example.data.LegalSearchCacheEntity).
              | Expected:
              |""".trimMargin() + _infoLegalSearchCache + """
              |
              | Found:
              |""".trimMargin() + _existingLegalSearchCache)
        }
        val _columnsScannedDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScannedDocuments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedDocuments.put("documentName", TableInfo.Column("documentName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedDocuments.put("pageCount", TableInfo.Column("pageCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedDocuments.put("fullExtractedText", TableInfo.Column("fullExtractedText",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedDocuments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedDocuments.put("pdfPath", TableInfo.Column("pdfPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedDocuments.put("thumbnailUri", TableInfo.Column("thumbnailUri", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScannedDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScannedDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScannedDocuments: TableInfo = TableInfo("scanned_documents",
            _columnsScannedDocuments, _foreignKeysScannedDocuments, _indicesScannedDocuments)
        val _existingScannedDocuments: TableInfo = TableInfo.read(connection, "scanned_documents")
        if (!_infoScannedDocuments.equals(_existingScannedDocuments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scanned_documents(com.example.data.ScannedDocumentEntity).
              | Expected:
              |""".trimMargin() + _infoScannedDocuments + """
              |
              | Found:
              |""".trimMargin() + _existingScannedDocuments)
        }
        val _columnsScannedPagesOcr: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScannedPagesOcr.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedPagesOcr.put("documentId", TableInfo.Column("documentId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedPagesOcr.put("pageNumber", TableInfo.Column("pageNumber", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedPagesOcr.put("extractedText", TableInfo.Column("extractedText", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedPagesOcr.put("confidence", TableInfo.Column("confidence", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedPagesOcr.put("imagePath", TableInfo.Column("imagePath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedPagesOcr.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScannedPagesOcr: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScannedPagesOcr: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScannedPagesOcr: TableInfo = TableInfo("scanned_pages_ocr",
            _columnsScannedPagesOcr, _foreignKeysScannedPagesOcr, _indicesScannedPagesOcr)
        val _existingScannedPagesOcr: TableInfo = TableInfo.read(connection, "scanned_pages_ocr")
        if (!_infoScannedPagesOcr.equals(_existingScannedPagesOcr)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scanned_pages_ocr(com.example.data.ScannedPageOcrEntity).
              | Expected:
              |""".trimMargin() + _infoScannedPagesOcr + """
              |
              | Found:
              |""".trimMargin() + _existingScannedPagesOcr)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "books", "book_pages",
        "articles", "appointments", "cases", "case_events", "case_attachments", "chat_sessions",
        "chat_messages", "law_articles", "legal_search_cache", "scanned_documents",
        "scanned_pages_ocr")
  }

  public override fun clearAllTables(): Unit {
    super.performClear(false, "users", "books", "book_pages", "articles", "appointments", "cases",
        "case_events", "case_attachments", "chat_sessions", "chat_messages", "law_articles",
        "legal_search_cache", "scanned_documents", "scanned_pages_ocr")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookDao::class, BookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ArticleDao::class, ArticleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppointmentDao::class, AppointmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CaseDao::class, CaseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LawDao::class, LawDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScannedDocumentDao::class, ScannedDocumentDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun userDao(): UserDao = _userDao.value

  public override fun bookDao(): BookDao = _bookDao.value

  public override fun articleDao(): ArticleDao = _articleDao.value

  public override fun appointmentDao(): AppointmentDao = _appointmentDao.value

  public override fun caseDao(): CaseDao = _caseDao.value

  public override fun chatDao(): ChatDao = _chatDao.value

  public override fun lawDao(): LawDao = _lawDao.value

  public override fun scannedDocumentDao(): ScannedDocumentDao = _scannedDocumentDao.value
}
