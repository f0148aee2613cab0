/*
 * Defines the app's Room database: its entity list, a single shared instance, one explicit
 * migration from version 12 to 13, and a seeding routine. getDatabase builds the instance lazily
 * under a lock. prepopulateIfNeeded then runs prepopulateDatabase on the IO dispatcher, guarded by
 * a volatile flag and a mutex, until one run returns without throwing. Seeding first loads laws
 * through InitialLegalLaws. It then scans the "books" asset folder for PDFs, creates a Book row
 * for each new file, and extracts per-page text with PDFBox into BookPage rows, recording
 * attempted paths in SharedPreferences so later launches skip them.
 */
package com.example.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Database(
    entities = [User::class, Book::class, BookPage::class, Article::class, Appointment::class, LegalCase::class, CaseEvent::class, CaseAttachment::class, ChatSession::class, ChatMessageEntity::class, LawArticle::class, LegalSearchCacheEntity::class, ScannedDocumentEntity::class, ScannedPageOcrEntity::class],
    version = 13,
    exportSchema = true
)
/**
 * Room's generated subclass implements each DAO accessor; callers reach them through the instance
 * returned by getDatabase.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun caseDao(): CaseDao
    abstract fun appointmentDao(): AppointmentDao
    abstract fun chatDao(): ChatDao
    abstract fun lawDao(): LawDao
    abstract fun articleDao(): ArticleDao
    abstract fun bookDao(): BookDao
    abstract fun scannedDocumentDao(): ScannedDocumentDao

    companion object {
        /**
         * Volatile so that the write made inside the synchronized block is visible to the unlocked
         * fast-path read in getDatabase.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null
        /**
         * Kept only in memory, so it resets with each process; the SharedPreferences path set is
         * what persists across launches.
         */
        @Volatile
        private var isPrepopulated = false
        private val prepopulateMutex = Mutex()

        private const val PREFS_ASSET_BOOKS = "vakilino_asset_books_prefs"
        /**
         * Holds every asset path already attempted, whether its extraction succeeded or failed.
         */
        private const val KEY_SEEDED_ASSET_PATHS = "seeded_asset_pdf_paths_v2"

        /**
         * IF NOT EXISTS lets these statements run against a database that already has the objects.
         * The columns and indices must match what Room expects for LegalSearchCacheEntity and
         * LawArticle, or Room's post-migration schema check fails.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `legal_search_cache` (
                        `cacheKey` TEXT NOT NULL,
                        `rawQuery` TEXT NOT NULL,
                        `normalizedQuery` TEXT NOT NULL,
                        `matchMode` TEXT NOT NULL,
                        `selectedCategory` TEXT NOT NULL,
                        `selectedLaw` TEXT NOT NULL,
                        `onlyFavorites` INTEGER NOT NULL,
                        `resultIdsCsv` TEXT NOT NULL,
                        `resultSnapshotsJson` TEXT NOT NULL,
                        `resultCount` INTEGER NOT NULL,
                        `hitCount` INTEGER NOT NULL,
                        `lastAccessedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`cacheKey`)
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_legal_search_cache_normalizedQuery` ON `legal_search_cache` (`normalizedQuery`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_legal_search_cache_hitCount_lastAccessedAt` ON `legal_search_cache` (`hitCount`, `lastAccessedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_legal_search_cache_lastAccessedAt` ON `legal_search_cache` (`lastAccessedAt`)")

                // Indices on law_articles
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_articleNumberInt` ON `law_articles` (`articleNumberInt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_lastViewedAt` ON `law_articles` (`lastViewedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_lawTitle_articleNumberInt` ON `law_articles` (`lawTitle`, `articleNumberInt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_law_articles_category_lawTitle` ON `law_articles` (`category`, `lawTitle`)")
            }
        }

        /**
         * Double-checked locking: the first read avoids the lock once the instance exists.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Returns the instance another thread built while this one waited for the lock, so
                // a second database is never built.
                INSTANCE?.let { return it }
                // Only the 12 to 13 upgrade keeps data. Any other version jump, such as 11 to 13,
                // has no migration and falls back to destructive recreation, losing stored rows.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "lawyer_companion_db"
                )
                    .addMigrations(MIGRATION_12_13)
                    .fallbackToDestructiveMigration(true)
                    .build()
                INSTANCE = instance
                instance
            }
        }

        suspend fun prepopulateIfNeeded(context: Context, db: AppDatabase) {
            // Check the flag outside the lock so later calls return immediately
            if (isPrepopulated) return
            
            withContext(Dispatchers.IO) {
                // Only one caller runs the prepopulation at a time
                prepopulateMutex.withLock {
                    // Second check inside the lock: a caller that waited while another finished
                    // seeding exits here, and withLock still releases the mutex.
                    if (isPrepopulated) return@withContext
                    try {
                        prepopulateDatabase(context, db)
                        isPrepopulated = true
                    } catch (e: Exception) {
                        // The error is swallowed and the flag stays false, so the next call
                        // retries the whole seeding.
                        Log.e("AppDatabase", "Prepopulate failed", e)
                    }
                }
            }
        }

        private suspend fun prepopulateDatabase(context: Context, db: AppDatabase) {
            // 1. Seed legal laws from assets
            try {
                // A failure in law seeding is logged and does not stop book seeding.
                InitialLegalLaws.prepopulateLaws(context, db.lawDao())
            } catch (e: Exception) {
                Log.e("AppDatabase", "Prepopulate laws failed", e)
            }

            // 2. Check and seed asset PDFs
            val bookDao = db.bookDao()
            try {
                val prefs = context.getSharedPreferences(PREFS_ASSET_BOOKS, Context.MODE_PRIVATE)
                // Copied into a new set because the set returned by getStringSet must not be
                // modified in place.
                val seededPaths = prefs.getStringSet(KEY_SEEDED_ASSET_PATHS, emptySet())?.toMutableSet() ?: mutableSetOf()

                val allBooks = bookDao.getAllBooksList()
                val assetManager = context.assets
                // A null listing ends seeding early, yet it counts as a normal return, so the flag
                // is still set.
                val assetsList = assetManager.list("books") ?: return
                val pdfFiles = assetsList.filter { it.endsWith(".pdf", ignoreCase = true) }

                val pendingExtractions = mutableListOf<Pair<Long, String>>()
                for (fileName in pdfFiles) {
                    val filePath = "books/$fileName"
                    val existingBook = allBooks.find { it.filePath == filePath }
                    val bookId = if (existingBook == null) {
                        // For example, "Civil_Code.pdf" becomes "Civil Code". removeSuffix is
                        // case-sensitive, so a ".PDF" name keeps its extension in the title.
                        val title = fileName.removeSuffix(".pdf").replace("_", " ")
                        val newBook = Book(
                            title = title,
                            description = "کتاب\u200cخانه",
                            category = "کتاب مرجع",
                            filePath = filePath,
                            isAsset = true
                        )
                        // The returned row id becomes the book's id for the page rows below.
                        bookDao.insertBook(newBook)
                    } else {
                        existingBook.id
                    }

                    val hasPages = bookDao.getPageCountForBook(bookId) != 0
                    // Queued only if the book has no pages and its path was never attempted. A
                    // book that already has pages is skipped even when unrecorded, and a recorded
                    // path stays skipped even with zero pages.
                    if (!hasPages && !seededPaths.contains(filePath)) {
                        pendingExtractions.add(bookId to filePath)
                    }
                }

                if (pendingExtractions.isNotEmpty()) {
                    // PDFBox resources are initialized once, and only when at least one PDF needs
                    // extracting.
                    PDFBoxResourceLoader.init(context)

                    for ((bookId, filePath) in pendingExtractions) {
                        val fileName = filePath.substringAfterLast("/").removeSuffix(".pdf")
                        val fallbackTitle = fileName.replace("_", " ")

                        try {
                            context.assets.open(filePath).use { stream ->
                                PDDocument.load(stream).use { doc ->
                                    val stripper = PDFTextStripper()
                                    val pages = ArrayList<BookPage>(doc.numberOfPages)
                                    // PDFBox pages are 1-based, while stored pageNumber is
                                    // 0-based. Blank pages are dropped, so numbers can have gaps:
                                    // if page 3 is blank, the stored numbers run 0, 1, 3.
                                    for (i in 1..doc.numberOfPages) {
                                        stripper.startPage = i
                                        stripper.endPage = i
                                        val text = stripper.getText(doc).trim()
                                        if (text.isNotBlank()) {
                                            pages.add(BookPage(bookId = bookId, pageNumber = i - 1, content = text))
                                        }
                                    }
                                    // A PDF with no extractable text still gets one page holding
                                    // its title, so its page count becomes nonzero.
                                    if (pages.isEmpty()) {
                                        pages.add(BookPage(bookId = bookId, pageNumber = 0, content = fallbackTitle))
                                    }
                                    bookDao.insertBookPages(pages)
                                }
                            }
                            // Persisted after each file, so finished files stay recorded if
                            // seeding is interrupted partway.
                            seededPaths.add(filePath)
                            prefs.edit().putStringSet(KEY_SEEDED_ASSET_PATHS, seededPaths).apply()
                        } catch (ex: Exception) {
                            Log.e("AppDatabase", "Error extracting text for $filePath", ex)
                            // A failed file is also recorded, so later launches do not try it
                            // again.
                            seededPaths.add(filePath)
                            prefs.edit().putStringSet(KEY_SEEDED_ASSET_PATHS, seededPaths).apply()
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception outside the per-file try, such as a DAO or asset-listing failure,
                // abandons the remaining files for this run.
                Log.e("AppDatabase", "Error scanning assets", e)
            }
        }
    }
}
