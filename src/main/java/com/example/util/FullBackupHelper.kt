/*
 * Builds a single zip backup of the app's database rows and their on-disk files, and merges such a
 * backup back into the local data without deleting anything. The writer reads each table, resolves
 * each row's stored path to a local file, and records both the row and the zip entry name for its
 * file in a JSON manifest. It writes the manifest as the first entry and each collected file after
 * it. Restore extracts the archive into a cache staging folder and parses the manifest, or,
 * without one, reads a legacy SQLite file from the archive. Staged files are copied into permanent
 * folders under filesDir while rows merge one table at a time. Cases are merged before
 * appointments because appointments look up the case ids recorded during that step.
 */
package com.example.util

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.example.data.AppDatabase
import com.example.data.Appointment
import com.example.data.Article
import com.example.data.Book
import com.example.data.BookPage
import com.example.data.CaseAttachment
import com.example.data.CaseEvent
import com.example.data.ChatMessageEntity
import com.example.data.ChatSession
import com.example.data.LawArticle
import com.example.data.LegalCase
import com.example.data.ScannedDocumentEntity
import com.example.data.ScannedPageOcrEntity
import com.example.data.UserProfileManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Full backup of the application, written into a single archive "Vakilino_Full_Backup.zip".
 */
object FullBackupHelper {
    private const val TAG = "FullBackupHelper"
    /**
     * One file name is shared by the internal, external-files and public Downloads locations, and
     * is also the MediaStore display name used when deleting and inserting the Downloads copy.
     */
    private const val BACKUP_FILE_NAME = "Vakilino_Full_Backup.zip"
    /**
     * The writer stores the manifest at the archive root under this name, and restore treats only
     * a root entry with exactly this name as the manifest.
     */
    private const val MANIFEST_ENTRY_NAME = "backup_manifest.json"

    /**
     * Name of the private preferences file that getBackupFileDetails reads to find the summary
     * line for the last backup.
     */
    private const val PREFS_BACKUP_META = "vakilino_backup_meta_prefs"
    /**
     * Key whose stored string, when present and not blank, is added as a second line under the
     * date and size details.
     */
    private const val KEY_LAST_SUMMARY = "last_backup_summary"

    /**
     * Gets the internal backup file (getFilesDir/backups/Vakilino_Full_Backup.zip).
     */
    fun getInternalBackupFile(context: Context): File {
        // Creating the backups folder here means callers get a path whose parent exists, but the
        // zip file itself may still be absent.
        val backupsDir = File(context.filesDir, "backups")
        if (!backupsDir.exists()) backupsDir.mkdirs()
        return File(backupsDir, BACKUP_FILE_NAME)
    }

    /**
     * Gets the local backup file (getExternalFilesDir/Vakilino_Full_Backup.zip or filesDir/Vakilino_Full_Backup.zip).
     */
    fun getLocalBackupFile(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, so the file then
        // falls back to the root of filesDir. That is a different path from the internal one,
        // which sits in a "backups" subfolder.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, BACKUP_FILE_NAME)
    }

    /**
     * Only builds a path under the public Downloads folder and does not check that it exists.
     * Callers test existence and readability, and any exception from the storage API gives null.
     */
    private fun getPublicDownloadsBackupFile(): File? {
        return try {
            val downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            File(downloadsPath, BACKUP_FILE_NAME)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Gets the newest existing backup file, or the local backup file location if none exists.
     */
    fun getBackupFile(context: Context): File {
        // Never returns null, but the returned file need not exist: with no existing backup it is
        // the local path where a new backup would be written.
        return findExistingBackupFile(context) ?: getLocalBackupFile(context)
    }

    /**
     * Looks at the local, internal and public Downloads locations and keeps a file only if it is a
     * regular file with at least one byte. The Downloads copy must also be readable. Returns null
     * when none qualify.
     */
    internal fun findExistingBackupFile(context: Context): File? {
        val candidates = mutableListOf<File>()
        
        // Collect every non-empty backup location; the most recently modified one wins
        val localFile = getLocalBackupFile(context)
        if (localFile.exists() && localFile.isFile && localFile.length() > 0) {
            candidates.add(localFile)
        }
        
        val internalFile = getInternalBackupFile(context)
        if (internalFile.exists() && internalFile.isFile && internalFile.length() > 0) {
            candidates.add(internalFile)
        }
        
        val downloadFile = getPublicDownloadsBackupFile()
        if (downloadFile != null && downloadFile.exists() && downloadFile.isFile && downloadFile.canRead() && downloadFile.length() > 0) {
            candidates.add(downloadFile)
        }

        // maxByOrNull keeps the first of equal maxima, so when timestamps tie the local file beats
        // the internal one, and the internal one beats the Downloads copy.
        return candidates.maxByOrNull { it.lastModified() }
    }

    /**
     * Reports only the zip backup. Unlike hasBackupFile, it ignores the legacy JSON file.
     */
    internal fun hasZipBackupFile(context: Context): Boolean {
        return findExistingBackupFile(context) != null
    }

    /**
     * True when either a non-empty zip backup or a legacy JSON backup is found, so a caller can
     * offer restore for both formats.
     */
    fun hasBackupFile(context: Context): Boolean {
        return findExistingBackupFile(context) != null || BackupHelper.hasLegacyJsonBackupFile(context)
    }

    /**
     * Builds the user-facing text for the newest zip backup. Without a zip it hands off to the
     * legacy JSON details, and without either it returns a fixed message. The text holds the
     * file's modification time as a converted date with hour and minute, its size, and any stored
     * summary.
     */
    fun getBackupFileDetails(context: Context): String {
        val file = findExistingBackupFile(context)
        if (file == null) {
            // Check old legacy json file if present
            if (BackupHelper.hasLegacyJsonBackupFile(context)) {
                return BackupHelper.getLegacyJsonBackupFileDetails(context)
            }
            return "هیچ فایل پشتیبانی یافت نشد."
        }

        val lastModified = file.lastModified()
        // Format date and time
        val cal = Calendar.getInstance().apply { timeInMillis = lastModified }
        // Calendar.MONTH is zero-based, so one is added before the year, month and day are passed
        // to gregorianToJalali; the result's year, month and day fields form the date string
        // below.
        val jDate = JalaliCalendarHelper.gregorianToJalali(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        // Locale.US keeps the digits in ASCII whatever the device locale, so the time always
        // renders as two-digit hour and minute, for example 09:05.
        val timeStr = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        
        // Integer division floors, and the floor of one keeps tiny files from showing zero. A
        // 500-byte file gives 0 and then 1 KB. A 2,621,440-byte file gives 2560 KB, which is at
        // least 1024, so it shows as 2.5 MB.
        val sizeKb = (file.length() / 1024).coerceAtLeast(1)
        val sizeStr = if (sizeKb >= 1024) String.format(Locale.US, "%.1f مگابایت", sizeKb / 1024f) else "$sizeKb کیلوبایت"
        
        // Month and day are zero-padded to two digits so the date reads year/MM/DD, for example a
        // converted month 3 and day 7 become 03 and 07.
        val dateStr = "${jDate.year}/${String.format(Locale.US, "%02d", jDate.month)}/${String.format(Locale.US, "%02d", jDate.day)}"
        
        // The summary stored in preferences is read as it is and not checked against the file, so
        // it describes whatever summary was last saved under that key.
        val sharedPrefs = context.getSharedPreferences(PREFS_BACKUP_META, Context.MODE_PRIVATE)
        val lastSummary = sharedPrefs.getString(KEY_LAST_SUMMARY, null)
        
        return if (!lastSummary.isNullOrBlank()) {
            "آخرین پشتیبان: $dateStr ساعت $timeStr ($sizeStr)\n$lastSummary"
        } else {
            "آخرین پشتیبان: $dateStr ساعت $timeStr ($sizeStr)"
        }
    }

    /**
     * Creates a full backup on the IO dispatcher.
     */
    suspend fun createFullBackup(context: Context): Boolean {
        // Runs createFullBackupTask on the IO dispatcher so the database and disk work stays off
        // the caller's thread. The Boolean is whatever that task returns.
        return withContext(Dispatchers.IO) {
            createFullBackupTask(context)
        }
    }

    /**
     * Exports the backup to an external URI on the IO dispatcher.
     */
    suspend fun exportBackupToUri(context: Context, targetUri: Uri): Boolean {
        // Moves exportBackupToUriTask onto the IO dispatcher and returns its result unchanged.
        return withContext(Dispatchers.IO) {
            exportBackupToUriTask(context, targetUri)
        }
    }

    /**
     * Restores the full backup on the IO dispatcher.
     */
    suspend fun restoreFullBackup(context: Context): Boolean {
        // Moves restoreFullBackupTask onto the IO dispatcher and returns its result unchanged.
        return withContext(Dispatchers.IO) {
            restoreFullBackupTask(context)
        }
    }

    /**
     * Alias for restoreBackupFromUri.
     */
    suspend fun restoreFullBackupFromUri(context: Context, sourceUri: Uri): Boolean {
        // Because it calls restoreBackupFromUri, this alias also runs on the IO dispatcher and
        // returns the same result.
        return restoreBackupFromUri(context, sourceUri)
    }

    /**
     * Restores the full backup from a selected external file URI on the IO dispatcher.
     */
    suspend fun restoreBackupFromUri(context: Context, sourceUri: Uri): Boolean {
        // Moves restoreBackupFromUriTask onto the IO dispatcher and returns its result unchanged.
        return withContext(Dispatchers.IO) {
            restoreBackupFromUriTask(context, sourceUri)
        }
    }

    /**
     * Version number written into every manifest this code produces. Reading uses BACKUP_VERSION
     * as the default when a manifest has no version key.
     */
    private const val CURRENT_BACKUP_SCHEMA_VERSION = 2

    /**
     * Exports the database and all associated files into the given stream.
     * Creates a Zip with backup_manifest.json and binary attachments under specific subfolders.
     * Returns a summary string (e.g. number of cases and files).
     */
    suspend fun writeBackupZipToStream(
        context: Context,
        outputStream: OutputStream
    ): String {
        // All database reads happen before the zip stream is opened, so the manifest is complete
        // in memory before any bytes are written to outputStream.
        val db = AppDatabase.getDatabase(context)
        // Maps each zip entry name to the file that will be copied into it. Entry names include
        // row ids or list indexes, so two rows pointing at the same file still get separate
        // entries.
        val fileMapToZip = mutableMapOf<String, File>() // zipEntryName -> File on disk

        // Counts every attachment row of every case, including rows whose file could not be found
        // and so have no zip entry.
        var attachmentsCount = 0
        
        // 1. Books
        val rawBooks = db.bookDao().getAllBooksList()
        // Each book becomes a manifest item holding its original paths and, when a local file was
        // found, the zip entry names. Restore can then use the archived copy, or fall back to the
        // old paths.
        val backupBooks = rawBooks.map { book ->
            val pages = if (book.isAsset) {
                // Asset books store no page list in the backup, so restore cannot re-insert pages
                // for them.
                emptyList()
            } else {
                db.bookDao().getPagesListForBook(book.id).map { page ->
                    BackupBookPageItem(page.pageNumber, page.content)
                }
            }
            
            // Asset books never add their file to the archive. Only non-asset books whose path
            // resolves to an existing regular file do.
            val zipFileEntryName = if (!book.isAsset && !book.filePath.isNullOrBlank()) {
                val file = resolveLocalFile(context, book.filePath)
                if (file != null && file.exists() && file.isFile) {
                    val safeFileName = sanitizeFileName(file.name)
                    // The book id keeps names unique. For example, book 7 with file "My Book.pdf"
                    // becomes "files/books/book_7_My_Book.pdf" after sanitizing.
                    val entryName = "files/books/book_${book.id}_$safeFileName"
                    fileMapToZip[entryName] = file
                    entryName
                } else {
                    null
                }
            } else {
                null
            }
            
            // Covers are archived for asset and non-asset books alike, whenever the cover path
            // resolves to an existing file.
            val zipCoverEntryName = if (!book.coverImagePath.isNullOrBlank()) {
                val file = resolveLocalFile(context, book.coverImagePath)
                if (file != null && file.exists() && file.isFile) {
                    val safeFileName = sanitizeFileName(file.name)
                    val entryName = "files/book_covers/cover_${book.id}_$safeFileName"
                    fileMapToZip[entryName] = file
                    entryName
                } else {
                    null
                }
            } else {
                null
            }
            
            // The original filePath and coverImagePath are kept next to the zip entries, so a
            // restore without the archived file can still point at the old location.
            BackupBookItem(
                id = book.id,
                title = book.title,
                category = book.category,
                description = book.description,
                isFavorite = book.isFavorite,
                filePath = book.filePath,
                coverImagePath = book.coverImagePath,
                isAsset = book.isAsset,
                zipFileEntry = zipFileEntryName,
                zipCoverEntry = zipCoverEntryName,
                pages = pages
            )
        }
        
        // 2. Articles
        val backupArticles = db.articleDao().getAllArticlesList().map { article ->
            BackupArticleItem(
                title = article.title,
                content = article.content,
                author = article.author,
                date = article.date
            )
        }
        
        // 3. Laws
        var userAddedLawsCount = 0
        var favoritesAndNotesCount = 0
        // Only the law rows chosen below go into the manifest. The shouldStore rule stops a large
        // table from being copied in full.
        val backupLaws = mutableListOf<BackupLawArticleItem>()
        // The whole law table is loaded once. Its size decides the fewer-than-500 branch of the
        // user-added test for every row.
        val allLaws = db.lawDao().getAllArticlesList()
        for (law in allLaws) {
            // A row counts as user-added when it carries the user_added tag or the fixed
            // added-items category. In a table under 500 rows it also counts when it is neither
            // favorite nor noted. With 300 rows, a plain row is user-added and a favorite row is
            // stored through hasUserData, so every row is kept. With 5000 rows, a plain untagged
            // row is skipped.
            val isUserAdded = law.tags.contains("user_added") || 
                             law.category == "موارد افزوده شده" || 
                             (allLaws.size < 500 && !law.isFavorite && law.userNote.isBlank())
            // Any tag counts as user data, so a row with only tags is stored even in a large
            // table.
            val hasUserData = law.isFavorite || law.userNote.isNotBlank() || law.tags.isNotBlank()
            
            // Stored: user-added laws, laws with favorites, notes or tags,
            // and every law when the table holds fewer than 500 articles.
            val shouldStore = isUserAdded || hasUserData
            
            // Both counters grow only for stored rows. favoritesAndNotesCount ignores rows whose
            // only user data is tags.
            if (shouldStore) {
                if (isUserAdded) userAddedLawsCount++
                if (law.isFavorite || law.userNote.isNotBlank()) favoritesAndNotesCount++
                
                backupLaws.add(
                    BackupLawArticleItem(
                        lawTitle = law.lawTitle,
                        category = law.category,
                        articleNumber = law.articleNumber,
                        articleNumberInt = law.articleNumberInt,
                        title = law.title,
                        content = law.content,
                        note = law.note,
                        isFavorite = law.isFavorite,
                        userNote = law.userNote,
                        tags = law.tags,
                        isCustomAdded = isUserAdded
                    )
                )
            }
        }

        // 4. Cases & Attachments
        val backupCases = mutableListOf<BackupCaseItem>()
        // Cases are read in full. Each one loads its own events and attachments with two more
        // queries, so the query count grows with the number of cases.
        val allCases = db.caseDao().getAllCasesList()
        for (c in allCases) {
            // Events keep only date and description. Their database ids and case id are rebuilt on
            // restore.
            val events = db.caseDao().getEventsListForCase(c.id).map { event ->
                BackupCaseEventItem(event.date, event.description)
            }
            
            // Attachment rows are loaded per case, and the list index below is used to build
            // unique zip entry names.
            val attachments = db.caseDao().getAttachmentsListForCase(c.id)
            // mapIndexed supplies the position used in the entry name, so two attachments of one
            // case with the same file name still map to separate entries.
            val backupAttachments = attachments.mapIndexed { index, att ->
                val file = resolveLocalFile(context, att.filePath)
                val zipEntryName = if (file != null && file.exists() && file.isFile) {
                    // When the resolved file name is blank, the attachment's stored fileName is
                    // used for the entry name instead.
                    val safeName = sanitizeFileName(file.name.ifBlank { att.fileName })
                    // For example, case 12's third attachment "scan 1.jpg" becomes
                    // "files/case_attachments/case_12_att_2_scan_1.jpg", since the index starts at
                    // zero.
                    val entryName = "files/case_attachments/case_${c.id}_att_${index}_$safeName"
                    fileMapToZip[entryName] = file
                    entryName
                } else null
                attachmentsCount++
                
                BackupCaseAttachmentItem(
                    fileName = att.fileName,
                    filePath = att.filePath,
                    fileType = att.fileType,
                    createdAt = att.createdAt,
                    zipEntry = zipEntryName
                )
            }
            
            // The case id is written so restore can map it to a local id, and appointments that
            // point at this case follow that mapping.
            backupCases.add(
                BackupCaseItem(
                    id = c.id,
                    title = c.title,
                    clientName = c.clientName,
                    opposingParty = c.opposingParty,
                    plaintiff = c.plaintiff,
                    defendant = c.defendant,
                    description = c.description,
                    filingDate = c.filingDate,
                    currentStatus = c.currentStatus,
                    caseNumber = c.caseNumber,
                    courtBranch = c.courtBranch,
                    courtAuthority = c.courtAuthority,
                    hearingDate = c.hearingDate,
                    hearingTime = c.hearingTime,
                    events = events,
                    attachments = backupAttachments
                )
            )
        }

        // 5. Appointments
        val backupAppointments = mutableListOf<BackupAppointmentItem>()
        // Appointments are named by list position rather than row id. The index only keeps
        // voice-note entry names unique inside this archive.
        val allAppointments = db.appointmentDao().getAllAppointmentsList()
        for ((index, app) in allAppointments.withIndex()) {
            // A blank or null voice note path skips file resolution entirely.
            val voiceFile = if (!app.voiceNotePath.isNullOrBlank()) {
                resolveLocalFile(context, app.voiceNotePath)
            } else null
            
            // When no voice file exists on disk, zipVoiceNoteEntry stays null and only the
            // original path is stored.
            val zipVoiceEntryName = if (voiceFile != null && voiceFile.exists() && voiceFile.isFile) {
                val safeName = sanitizeFileName(voiceFile.name)
                val entryName = "files/appointments/app_${index}_$safeName"
                fileMapToZip[entryName] = voiceFile
                entryName
            } else null
            
            // caseId and caseTitle are copied as stored. Restore maps caseId to the merged case id
            // when that case was in the backup.
            backupAppointments.add(
                BackupAppointmentItem(
                    title = app.title,
                    location = app.location,
                    notes = app.notes,
                    startTime = app.startTime,
                    endTime = app.endTime,
                    reminderEnabled = app.reminderEnabled,
                    voiceNotePath = app.voiceNotePath,
                    zipVoiceNoteEntry = zipVoiceEntryName,
                    caseId = app.caseId,
                    caseTitle = app.caseTitle
                )
            )
        }

        // 6. Chat History
        val backupChatSessions = mutableListOf<BackupChatSessionItem>()
        // Sessions keep their database id in the manifest, but restore matches sessions by title
        // and creation time rather than by id.
        val allSessions = db.chatDao().getAllSessionsList()
        for (session in allSessions) {
            // Messages are indexed per session, so the pair of session id and message index gives
            // each chat image a unique entry name.
            val messages = db.chatDao().getMessagesListForSession(session.id).mapIndexed { index, msg ->
                val imgFile = if (!msg.imageUri.isNullOrBlank()) {
                    resolveLocalFile(context, msg.imageUri)
                } else null
                
                // Only images that resolve to an existing local file are archived. Other image
                // URIs are kept as text in imageUri.
                val zipImageEntryName = if (imgFile != null && imgFile.exists() && imgFile.isFile) {
                    val safeName = sanitizeFileName(imgFile.name)
                    val entryName = "files/chat_images/chat_${session.id}_msg_${index}_$safeName"
                    fileMapToZip[entryName] = imgFile
                    entryName
                } else null
                
                BackupChatMessageItem(
                    role = msg.role,
                    text = msg.text,
                    imageUri = msg.imageUri,
                    zipImageEntry = zipImageEntryName,
                    createdAt = msg.createdAt
                )
            }
            backupChatSessions.add(
                BackupChatSessionItem(
                    id = session.id,
                    title = session.title,
                    createdAt = session.createdAt,
                    messages = messages
                )
            )
        }

        // 7. Scanned Documents (بایگانی و اسکنر OCR)
        val backupScannedDocuments = mutableListOf<BackupScannedDocumentItem>()
        // Each scanned document can add up to three kinds of file: a PDF, a thumbnail, and one
        // image per page.
        val allScannedDocs = db.scannedDocumentDao().getAllScannedDocumentsList()
        for (doc in allScannedDocs) {
            // Local PDF file
            val pdfFile = if (!doc.pdfPath.isNullOrBlank()) resolveLocalFile(context, doc.pdfPath) else null
            // The PDF entry name uses the document id, for example
            // "files/scanned_docs/doc_4_report.pdf".
            val zipPdfEntryName = if (pdfFile != null && pdfFile.exists() && pdfFile.isFile) {
                val safeName = sanitizeFileName(pdfFile.name)
                val entryName = "files/scanned_docs/doc_${doc.id}_$safeName"
                fileMapToZip[entryName] = pdfFile
                entryName
            } else null
            
            // Thumbnail
            val thumbnailFile = if (!doc.thumbnailUri.isNullOrBlank()) resolveLocalFile(context, doc.thumbnailUri) else null
            // The thumb_ prefix keeps the thumbnail from colliding with the PDF of the same
            // document when both have the same file name.
            val zipThumbnailEntryName = if (thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.isFile) {
                val safeName = sanitizeFileName(thumbnailFile.name)
                val entryName = "files/scanned_docs/thumb_${doc.id}_$safeName"
                fileMapToZip[entryName] = thumbnailFile
                entryName
            } else null
            
            // Pages
            val pages = db.scannedDocumentDao().getPagesListForDocument(doc.id).mapIndexed { index, page ->
                val pageFile = if (!page.imagePath.isNullOrBlank()) resolveLocalFile(context, page.imagePath) else null
                // Page entries add the page's list index after the document id, so each page image
                // of a document gets its own entry.
                val pageZipEntryName = if (pageFile != null && pageFile.exists() && pageFile.isFile) {
                    val safeName = sanitizeFileName(pageFile.name)
                    val entryName = "files/scanned_docs/doc_${doc.id}_page_${index}_$safeName"
                    fileMapToZip[entryName] = pageFile
                    entryName
                } else null
                
                BackupScannedPageItem(
                    pageNumber = page.pageNumber,
                    extractedText = page.extractedText,
                    confidence = page.confidence,
                    imagePath = page.imagePath,
                    zipImageEntry = pageZipEntryName,
                    createdAt = page.createdAt
                )
            }
            
            // The original pdfPath, thumbnailUri and page imagePath values are kept next to the
            // zip entries, so restore can fall back to them when no archived file exists.
            backupScannedDocuments.add(
                BackupScannedDocumentItem(
                    documentName = doc.documentName,
                    pageCount = doc.pageCount,
                    fullExtractedText = doc.fullExtractedText,
                    createdAt = doc.createdAt,
                    pdfPath = doc.pdfPath,
                    zipPdfEntry = zipPdfEntryName,
                    thumbnailUri = doc.thumbnailUri,
                    zipThumbnailEntry = zipThumbnailEntryName,
                    pages = pages
                )
            )
        }

        // 8. Personalization
        val profileManager = UserProfileManager(context)
        // The credential manager is read here only for the national code and the autofill flag.
        val credentialManager = AdliranCredentialManager(context)
        // Only the national code and the autofill flag come from the credential manager. Password
        // and mobile number are always written as empty strings.
        val personalization = BackupPersonalizationItem(
            nickname = profileManager.nickname,
            occupation = profileManager.occupation,
            moreAboutYou = profileManager.moreAboutYou,
            customInstructions = profileManager.customInstructions,
            adliranNationalCode = credentialManager.nationalCode,
            adliranPassword = "",
            adliranMobileNumber = "",
            adliranRemember = credentialManager.isAutoFillEnabled
        )

        // Generate Manifest
        val manifest = FullBackupManifest(
            version = CURRENT_BACKUP_SCHEMA_VERSION,
            createdAt = System.currentTimeMillis(),
            books = backupBooks,
            articles = backupArticles,
            lawArticles = backupLaws,
            cases = backupCases,
            appointments = backupAppointments,
            chatSessions = backupChatSessions,
            scannedDocuments = backupScannedDocuments,
            personalization = personalization
        )
        
        // The manifest is fully serialized before the zip is opened, so a JSON failure throws
        // before any archive bytes are written.
        val manifestJson = serializeManifestToJson(manifest)
        // UTF-8 keeps non-Latin titles and text intact. Restore reads the manifest with the same
        // charset.
        val manifestBytes = manifestJson.toByteArray(Charsets.UTF_8)
        
        // 9. Write ZIP file stream
        ZipOutputStream(BufferedOutputStream(outputStream)).use { zos ->
            // 9a. Write backup_manifest.json
            zos.putNextEntry(ZipEntry(MANIFEST_ENTRY_NAME))
            // The manifest is written as the first entry, before any binary file.
            zos.write(manifestBytes)
            zos.closeEntry()
            
            // 9b. Write all gathered binary files
            val buffer = ByteArray(8192)
            // Entries are written in the order the map was filled: books, cases, appointments,
            // chats, then scanned documents.
            for ((entryName, file) in fileMapToZip) {
                // Existence is checked again because a file found while collecting may have been
                // removed before writing.
                if (file.exists() && file.isFile) {
                    try {
                        val entry = ZipEntry(entryName)
                        zos.putNextEntry(entry)
                        BufferedInputStream(FileInputStream(file)).use { fis ->
                            var len: Int
                            while (fis.read(buffer).also { len = it } != -1) {
                                zos.write(buffer, 0, len)
                            }
                        }
                        zos.closeEntry()
                    } catch (e: Exception) {
                        // A file that throws while being added is logged and skipped, and the loop
                        // moves on to the next file.
                        Log.w(TAG, "Skipping unreadable attachment file ${file.absolutePath}: ${e.message}")
                    }
                }
            }
            // Leaving the use block closes the ZipOutputStream. That writes the archive's central
            // directory and also closes the caller's outputStream.
            zos.flush()
        }
        
        // Asset books are left out of the count shown to the user, even though their rows are in
        // the manifest.
        val realBooksCount = backupBooks.count { !it.isAsset }
        // The summary reports cases, all attachment rows, non-asset books, chat sessions and
        // stored law rows. It is built from the manifest lists, not from the files that made it
        // into the archive.
        return "شامل: ${backupCases.size} پرونده ($attachmentsCount پیوست/صوت) • $realBooksCount کتاب/PDF • ${backupChatSessions.size} گفتگوی هوشمند • ${backupLaws.size} ماده و یادداشت"
    }

    /**
     * Database file name looked for under internal/databases inside the extracted archive when no
     * manifest is present.
     */
    private const val LEGACY_DATABASE_NAME = "vakilino_database"

    /**
     * Restores a backup ZIP stream. The archive is extracted into a staging folder and merged
     * either through its JSON manifest or, when no manifest is present, through the legacy
     * SQLite database file it contains. The staging folder is always deleted afterwards.
     */
    suspend fun restoreBackupFromStream(context: Context, inputStream: InputStream): Boolean {
        // The timestamp in the folder name keeps two restores from sharing a staging folder.
        val tempDir = File(context.cacheDir, "restore_staging_${System.currentTimeMillis()}")
        tempDir.mkdirs()

        try {
            var manifestEntryFile: File? = null
            // Adding the separator to the canonical prefix stops a sibling folder such as
            // "restore_staging_1x" from passing the startsWith check meant for
            // "restore_staging_1".
            val canonicalStagingPrefix = tempDir.canonicalPath + File.separator

            ZipInputStream(BufferedInputStream(inputStream)).use { zipStream ->
                var entry = zipStream.nextEntry
                val buffer = ByteArray(8192)

                while (entry != null) {
                    // Entries whose names are blank or contain a ".." segment return null and are
                    // skipped. Their data is never written.
                    val safeRelativePath = sanitizeZipEntryPath(entry.name)
                    if (safeRelativePath != null) {
                        val outFile = File(tempDir, safeRelativePath)

                        // The canonical path resolves any links or remaining tricks, and entries
                        // that would land outside the staging folder are only logged.
                        if (!outFile.canonicalPath.startsWith(canonicalStagingPrefix)) {
                            Log.w("FullBackupHelper", "Blocked potential Zip Slip entry: ${entry.name}")
                        } else if (entry.isDirectory) {
                            outFile.mkdirs()
                        } else {
                            // Each file entry is streamed in 8 KB chunks until the zip stream
                            // signals the end of the current entry with -1.
                            outFile.parentFile?.mkdirs()
                            BufferedOutputStream(FileOutputStream(outFile)).use { writer ->
                                var count: Int
                                while (zipStream.read(buffer).also { count = it } != -1) {
                                    writer.write(buffer, 0, count)
                                }
                            }
                            // Only a root-level entry named exactly like the manifest is used. A
                            // manifest inside a subfolder is extracted like any other file.
                            if (safeRelativePath == MANIFEST_ENTRY_NAME) {
                                manifestEntryFile = outFile
                            }
                        }
                    }
                    // closeEntry is called even for skipped entries, so the stream moves on past
                    // their data to the next header.
                    zipStream.closeEntry()
                    entry = zipStream.nextEntry
                }
            }

            // A manifest that fails to parse makes the whole restore return false. The legacy
            // database is not tried in that case.
            if (manifestEntryFile != null && manifestEntryFile!!.exists()) {
                val manifest = deserializeManifestFromJson(manifestEntryFile!!.readText(Charsets.UTF_8))
                    ?: return false
                // The result of the merge is returned directly, and the finally block below still
                // removes the staging folder.
                return mergeManifestIntoDatabase(context, manifest, tempDir)
            } else {
                // The fallback expects the legacy database at internal/databases inside the
                // archive, and an empty file is treated as absent.
                val legacyDbFile = File(tempDir, "internal/databases/$LEGACY_DATABASE_NAME")
                if (legacyDbFile.exists() && legacyDbFile.length() > 0) {
                    return mergeLegacySqliteBackup(context, legacyDbFile, tempDir)
                }
                // An archive with neither a manifest nor a non-empty legacy database restores
                // nothing and returns false.
                return false
            }

        } finally {
            try {
                // Cleanup runs on success, on failure and on exception, and any error while
                // deleting is swallowed so it cannot hide the restore result.
                tempDir.deleteRecursively()
            } catch (_: Exception) {}
        }
    }

    // Merges a restored backup manifest into the local database without removing existing data.
    // Files referenced by the backup are copied from the staging directory into permanent app storage.
    private suspend fun mergeManifestIntoDatabase(
        context: Context,
        manifest: FullBackupManifest,
        stagingDir: File
    ): Boolean {
        // Merges table by table. Existing rows are never deleted. Matches either fill blank fields
        // or merge flags, notes and tags, and rows without a match are inserted. Exceptions thrown
        // here reach the caller, because only the legacy path wraps this call.
        val db = AppDatabase.getDatabase(context)

        // 1. Books
        val existingBooks = db.bookDao().getAllBooksList().toMutableList()
        // Restored book files and covers go into fixed folders under filesDir, which are created
        // up front so copies into them cannot fail for a missing folder.
        val permanentBooksDir = File(context.filesDir, "imported_books").apply { mkdirs() }
        val permanentCoversDir = File(context.filesDir, "book_covers").apply { mkdirs() }
        for (bIn in manifest.books) {
            // Both copies run before matching. When the backup has no file entry, the copy returns
            // null and the paths below fall back to the stored ones.
            val copiedFile = copyStagedFileToPermanentDir(stagingDir, bIn.zipFileEntry, permanentBooksDir, "book")
            val copiedCover = copyStagedFileToPermanentDir(stagingDir, bIn.zipCoverEntry, permanentCoversDir, "cover")

            // Asset books match on trimmed title or the same non-blank filePath. Other books need
            // the same trimmed title and category. Asset and non-asset books never match each
            // other.
            val matchIndex = existingBooks.indexOfFirst { local ->
                if (bIn.isAsset) {
                    local.isAsset && (local.title.trim() == bIn.title.trim() || (!bIn.filePath.isNullOrBlank() && local.filePath == bIn.filePath))
                } else {
                    !local.isAsset && local.title.trim() == bIn.title.trim() && local.category.trim() == bIn.category.trim()
                }
            }

            if (matchIndex >= 0) {
                val local = existingBooks[matchIndex]
                val isFav = local.isFavorite || bIn.isFavorite
                // A non-asset local book whose file no longer exists takes the restored copy. For
                // example, when "/old/a.pdf" is missing and a copy was made, the path becomes that
                // copy's absolute path. Asset books replace the path only when it is blank.
                val bFilePath = if (local.filePath.isNullOrBlank() || (!local.isAsset && !File(local.filePath).exists())) {
                    copiedFile?.absolutePath ?: local.filePath ?: bIn.filePath
                } else local.filePath
                // The cover is replaced only when the local path is blank or the file is gone.
                // Otherwise the local cover wins.
                val bCoverPath = if (local.coverImagePath.isNullOrBlank() || !File(local.coverImagePath).exists()) {
                    copiedCover?.absolutePath ?: local.coverImagePath ?: bIn.coverImagePath
                } else local.coverImagePath

                // A write happens only when favorite, file path or cover actually changed. The
                // cached list is updated so later manifest books match against the new values.
                if (isFav != local.isFavorite || bFilePath != local.filePath || bCoverPath != local.coverImagePath) {
                    val updated = local.copy(isFavorite = isFav, filePath = bFilePath, coverImagePath = bCoverPath)
                    db.bookDao().insertBook(updated)
                    existingBooks[matchIndex] = updated
                }

                // Pages are added to a matched non-asset book only when it has none locally, so
                // existing page text is never replaced or doubled.
                if (!local.isAsset && bIn.pages.isNotEmpty()) {
                    val localPages = db.bookDao().getPagesListForBook(local.id)
                    if (localPages.isEmpty()) {
                        val mappedPages = bIn.pages.map { p ->
                            BookPage(bookId = local.id, pageNumber = p.pageNumber, content = p.content)
                        }
                        db.bookDao().insertBookPages(mappedPages)
                    }
                }
            } else {
                // New books prefer the restored copy's path and otherwise keep the path from the
                // backup, which may not exist on this device.
                val bFilePath = copiedFile?.absolutePath ?: bIn.filePath
                val bCoverPath = copiedCover?.absolutePath ?: bIn.coverImagePath
                val inserted = Book(
                    title = bIn.title,
                    category = bIn.category,
                    description = bIn.description,
                    isFavorite = bIn.isFavorite,
                    filePath = bFilePath,
                    isAsset = bIn.isAsset,
                    coverImagePath = bCoverPath
                )
                // The returned row id becomes the book id for its pages, and the book goes into
                // existingBooks so a later duplicate in the same manifest matches it.
                val rowId = db.bookDao().insertBook(inserted)
                val withId = inserted.copy(id = rowId)
                existingBooks.add(withId)

                // Manifests written by this class carry no pages for asset books, so only
                // non-asset books reach this insert with pages.
                if (bIn.pages.isNotEmpty()) {
                    val mappedPages = bIn.pages.map { p ->
                        BookPage(bookId = rowId, pageNumber = p.pageNumber, content = p.content)
                    }
                    db.bookDao().insertBookPages(mappedPages)
                }
            }
        }

        // 2. Articles
        val existingArticles = db.articleDao().getAllArticlesList().toMutableList()
        // Articles count as duplicates when trimmed title and content both match. Author and date
        // are not compared.
        for (aIn in manifest.articles) {
            // New articles are added to the in-memory list too, so an article that repeats within
            // the manifest is inserted only once.
            val exists = existingArticles.any { it.title.trim() == aIn.title.trim() && it.content.trim() == aIn.content.trim() }
            if (!exists) {
                val inserted = Article(title = aIn.title, content = aIn.content, author = aIn.author, date = aIn.date)
                db.articleDao().insertArticle(inserted)
                existingArticles.add(inserted)
            }
        }

        // 3. Laws
        val existingLaws = db.lawDao().getAllArticlesList()
        // The signature map matches rows whose trimmed title, number and content are all equal.
        // When the local table holds two such rows, the later one replaces the earlier in the map.
        val signatureMap = HashMap<String, LawArticle>(existingLaws.size)
        // The key map matches by trimmed law title and article number alone. It is used when the
        // content differs but the article is the same.
        val keyMap = HashMap<String, LawArticle>(existingLaws.size)
        for (law in existingLaws) {
            signatureMap[lawSignature(law.lawTitle, law.articleNumber, law.content)] = law
            // The first article found for a law title and article number is kept
            val lawKey = "${law.lawTitle.trim()}|${law.articleNumber.trim()}"
            if (!keyMap.containsKey(lawKey)) {
                keyMap[lawKey] = law
            }
        }

        // Each incoming law takes one of three paths: an exact signature match merges user data, a
        // custom or unseen article is inserted, and otherwise user data merges onto the article
        // that has the same title and number.
        for (inItem in manifest.lawArticles) {
            val signature = lawSignature(inItem.lawTitle, inItem.articleNumber, inItem.content)
            val key = "${inItem.lawTitle.trim()}|${inItem.articleNumber.trim()}"

            val sigMatch = signatureMap[signature]
            if (sigMatch != null) {
                val updatedFav = sigMatch.isFavorite || inItem.isFavorite
                val updatedNote = mergeNonDestructiveText(sigMatch.userNote, inItem.userNote)
                // The law's own note is only filled when blank locally. Unlike userNote, it is
                // never concatenated.
                val updatedNote2 = if (sigMatch.note.isBlank()) inItem.note else sigMatch.note
                val updatedTags = mergeCsvTags(sigMatch.tags, inItem.tags)

                if (updatedFav != sigMatch.isFavorite || updatedNote != sigMatch.userNote || updatedNote2 != sigMatch.note || updatedTags != sigMatch.tags) {
                    val fixed = sigMatch.copy(isFavorite = updatedFav, userNote = updatedNote, note = updatedNote2, tags = updatedTags)
                    db.lawDao().updateArticle(fixed)
                    // Both maps are refreshed so a later item with the same signature or key
                    // merges on top of this update.
                    signatureMap[signature] = fixed
                    keyMap[key] = fixed
                }
            } else if (inItem.isCustomAdded || !keyMap.containsKey(key)) {
                // Custom items always keep the user_added tag. For example, incoming tags "tax"
                // become "tax,user_added", so the row is again treated as user-added on the next
                // backup.
                val finalTags = if (inItem.isCustomAdded) {
                    if (inItem.tags.contains("user_added")) inItem.tags
                    else mergeCsvTags(inItem.tags, "user_added")
                } else inItem.tags

                val inserted = LawArticle(
                    lawTitle = inItem.lawTitle,
                    category = inItem.category,
                    articleNumber = inItem.articleNumber,
                    articleNumberInt = inItem.articleNumberInt,
                    title = inItem.title,
                    content = inItem.content,
                    note = inItem.note,
                    isFavorite = inItem.isFavorite,
                    userNote = inItem.userNote,
                    tags = finalTags
                )
                val rowId = db.lawDao().insertArticle(inserted)
                val withId = inserted.copy(id = rowId)
                signatureMap[signature] = withId
                // The key map keeps its first entry, so a new custom row does not replace a stock
                // article already stored under the same title and number.
                if (!keyMap.containsKey(key)) {
                    keyMap[key] = withId
                }
            } else {
                // This branch runs only when the item is not custom and its key is present, so the
                // lookup cannot be null here. Favorite, userNote and tags are merged, but the note
                // and content of the local row stay as they are.
                val keyMatch = keyMap[key]!!
                val mergedFav = keyMatch.isFavorite || inItem.isFavorite
                val mergedUserNote = mergeNonDestructiveText(keyMatch.userNote, inItem.userNote)
                val mergedTags = mergeCsvTags(keyMatch.tags, inItem.tags)

                if (mergedFav != keyMatch.isFavorite || mergedUserNote != keyMatch.userNote || mergedTags != keyMatch.tags) {
                    val fixedKey = keyMatch.copy(isFavorite = mergedFav, userNote = mergedUserNote, tags = mergedTags)
                    db.lawDao().updateArticle(fixedKey)
                    keyMap[key] = fixedKey
                }
            }
        }

        // 4. Cases
        val existingCases = db.caseDao().getAllCasesList().toMutableList()
        // Links case ids from the backup to the local ids they were merged into, so appointments
        // inserted later point at the right case.
        val oldToNewCaseIdMap = HashMap<Long, Long>()
        // Restored attachment files all go into one folder. Their fallback prefix names the local
        // case id.
        val copiedAttachmentsDir = File(context.filesDir, "case_attachments").apply { mkdirs() }

        for (cIn in manifest.cases) {
            // Cases match only when title, client name, case number and filing date are all equal
            // after trimming.
            val matchIndex = existingCases.indexOfFirst { local ->
                local.title.trim() == cIn.title.trim() &&
                local.clientName.trim() == cIn.clientName.trim() &&
                local.caseNumber.trim() == cIn.caseNumber.trim() &&
                local.filingDate.trim() == cIn.filingDate.trim()
            }

            val localCaseId: Long
            if (matchIndex >= 0) {
                val local = existingCases[matchIndex]
                // A matched case only fills blank fields from the backup, and description is
                // combined through mergeNonDestructiveText. currentStatus, title and the other
                // matching fields keep their local values.
                val updated = local.copy(
                    opposingParty = if (local.opposingParty.isBlank()) cIn.opposingParty else local.opposingParty,
                    plaintiff = if (local.plaintiff.isBlank()) cIn.plaintiff else local.plaintiff,
                    defendant = if (local.defendant.isBlank()) cIn.defendant else local.defendant,
                    description = mergeNonDestructiveText(local.description, cIn.description),
                    courtBranch = if (local.courtBranch.isBlank()) cIn.courtBranch else local.courtBranch,
                    courtAuthority = if (local.courtAuthority.isBlank()) cIn.courtAuthority else local.courtAuthority,
                    hearingDate = if (local.hearingDate.isBlank()) cIn.hearingDate else local.hearingDate,
                    hearingTime = if (local.hearingTime.isBlank()) cIn.hearingTime else local.hearingTime
                )
                // Data-class equality skips the write when nothing was filled in. insertCase is
                // called with the existing id to store the filled copy.
                if (updated != local) {
                    db.caseDao().insertCase(updated)
                    existingCases[matchIndex] = updated
                }
                localCaseId = local.id
            } else {
                val inserted = LegalCase(
                    title = cIn.title,
                    clientName = cIn.clientName,
                    opposingParty = cIn.opposingParty,
                    plaintiff = cIn.plaintiff,
                    defendant = cIn.defendant,
                    description = cIn.description,
                    filingDate = cIn.filingDate,
                    currentStatus = cIn.currentStatus,
                    caseNumber = cIn.caseNumber,
                    courtBranch = cIn.courtBranch,
                    courtAuthority = cIn.courtAuthority,
                    hearingDate = cIn.hearingDate,
                    hearingTime = cIn.hearingTime
                )
                val rowId = db.caseDao().insertCase(inserted)
                val withId = inserted.copy(id = rowId)
                existingCases.add(withId)
                localCaseId = withId.id
            }

            // Ids of zero or less, such as those from a manifest with no id key, are not mapped,
            // so appointments referring to them keep their original id.
            if (cIn.id > 0L) {
                oldToNewCaseIdMap[cIn.id] = localCaseId
            }

            // Merge Events
            val existingEvents = db.caseDao().getEventsListForCase(localCaseId).toMutableList()
            for (evIn in cIn.events) {
                val hasEvent = existingEvents.any { it.date.trim() == evIn.date.trim() && it.description.trim() == evIn.description.trim() }
                if (!hasEvent) {
                    val incoming = CaseEvent(caseId = localCaseId, date = evIn.date, description = evIn.description)
                    val rowId = db.caseDao().insertEvent(incoming)
                    existingEvents.add(incoming.copy(id = rowId))
                }
            }

            // Merge Attachments
            val existingAttachments = db.caseDao().getAttachmentsListForCase(localCaseId).toMutableList()
            // Attachments match on trimmed file name and type. The staged file is copied before
            // matching, so a copy may exist even when the row is not inserted.
            for (attIn in cIn.attachments) {
                val attFile = copyStagedFileToPermanentDir(stagingDir, attIn.zipEntry, copiedAttachmentsDir, "case_${localCaseId}_att")
                val matchedAtt = existingAttachments.firstOrNull { it.fileName.trim() == attIn.fileName.trim() && it.fileType.trim() == attIn.fileType.trim() }
                if (matchedAtt == null) {
                    // New rows point at the restored copy when one exists, and otherwise at the
                    // path from the backup.
                    val targetAddress = attFile?.absolutePath ?: attIn.filePath
                    val incoming = CaseAttachment(
                        caseId = localCaseId,
                        fileName = attIn.fileName,
                        filePath = targetAddress,
                        fileType = attIn.fileType,
                        createdAt = if (attIn.createdAt > 0L) attIn.createdAt else System.currentTimeMillis()
                    )
                    val rowId = db.caseDao().insertAttachment(incoming)
                    existingAttachments.add(incoming.copy(id = rowId))
                } else {
                    // If attachment file is missing locally, restore it
                    val localFile = File(matchedAtt.filePath)
                    // For a matched attachment, the file is only restored when the local file is
                    // missing and a staged copy was made. It is written back to the attachment's
                    // old path.
                    if (!localFile.exists()) {
                        if (attFile != null && attFile.exists()) {
                            try {
                                localFile.parentFile?.mkdirs()
                                attFile.copyTo(localFile, overwrite = true)
                            } catch (e: Exception) {
                                // Copy failed: point the stored attachment at the restored file instead
                                val fixedAtt = matchedAtt.copy(filePath = attFile.absolutePath)
                                // insertAttachment is called with the matched row's id and the
                                // restored copy's path, so the row points at a file that exists.
                                db.caseDao().insertAttachment(fixedAtt)
                            }
                        }
                    }
                }
            }
        }

        // 5. Appointments (merged now that case IDs are updated)
        val existingAppointments = db.appointmentDao().getAllAppointmentsList().toMutableList()
        // Voice notes are copied into their own folder before the duplicate check, like
        // attachments.
        val copiedAudioDir = File(context.filesDir, "appointment_audio").apply { mkdirs() }
        for (aptIn in manifest.appointments) {
            val voiceFile = copyStagedFileToPermanentDir(stagingDir, aptIn.zipVoiceNoteEntry, copiedAudioDir, "app_voice")
            // Appointments count as duplicates when trimmed title and exact start time both match.
            val hasApt = existingAppointments.any { it.title.trim() == aptIn.title.trim() && it.startTime == aptIn.startTime }
            if (!hasApt) {
                // Map the backup's case id to the local case id when it was merged
                val matchingNewCaseId = aptIn.caseId?.let { originalId ->
                    oldToNewCaseIdMap[originalId] ?: originalId
                }
                // When the backup holds no voice-note file, the original voiceNotePath is kept
                // even though it may not exist on this device.
                val inserted = Appointment(
                    title = aptIn.title,
                    location = aptIn.location,
                    notes = aptIn.notes,
                    startTime = aptIn.startTime,
                    endTime = aptIn.endTime,
                    reminderEnabled = aptIn.reminderEnabled,
                    voiceNotePath = voiceFile?.absolutePath ?: aptIn.voiceNotePath,
                    caseId = matchingNewCaseId,
                    caseTitle = aptIn.caseTitle
                )
                val rowId = db.appointmentDao().insertAppointment(inserted)
                val withId = inserted.copy(id = rowId)
                existingAppointments.add(withId)
                // Reminders are scheduled only for appointments inserted in this restore, so
                // existing appointments are not scheduled twice.
                if (withId.reminderEnabled) {
                    NotificationHelper.scheduleAppointmentReminders(context, withId)
                }
            }
        }

        // 6. Chat Sessions
        val existingChats = db.chatDao().getAllSessionsList().toMutableList()
        val images = File(context.filesDir, "chat_images").apply { mkdirs() }
        for (chIn in manifest.chatSessions) {
            // A session matches on trimmed title with the same creation time. A backup time of
            // zero matches any local session with that title.
            val matchChat = existingChats.find { it.title.trim() == chIn.title.trim() && (it.createdAt == chIn.createdAt || chIn.createdAt == 0L) }
            val localChat = if (matchChat != null) {
                matchChat
            } else {
                // Missing creation times are replaced by the current time, so a later restore of
                // the same backup will not match this session by time.
                val inserted = ChatSession(title = chIn.title, createdAt = if (chIn.createdAt > 0L) chIn.createdAt else System.currentTimeMillis())
                val rowId = db.chatDao().insertSession(inserted)
                val withId = inserted.copy(id = rowId)
                existingChats.add(withId)
                withId
            }

            val existingMessages = db.chatDao().getMessagesListForSession(localChat.id).toMutableList()
            for (mIn in chIn.messages) {
                // The image is copied before the duplicate check. Its fallback prefix names the
                // local session id.
                val copiedImg = copyStagedFileToPermanentDir(stagingDir, mIn.zipImageEntry, images, "chat_${localChat.id}_img")
                // Messages are duplicates when role, trimmed text and creation time all match. A
                // zero createdAt in the backup becomes the current time on insert.
                val exists = existingMessages.any {
                    it.role == mIn.role && it.text.trim() == mIn.text.trim() && it.createdAt == mIn.createdAt
                }
                if (!exists) {
                    val inserted = ChatMessageEntity(
                        sessionId = localChat.id,
                        role = mIn.role,
                        text = mIn.text,
                        imageUri = copiedImg?.absolutePath ?: mIn.imageUri,
                        createdAt = if (mIn.createdAt > 0L) mIn.createdAt else System.currentTimeMillis()
                    )
                    val rowId = db.chatDao().insertMessage(inserted)
                    existingMessages.add(inserted.copy(id = rowId))
                }
            }
        }

        // 7. Scanned Documents & OCR pages
        val dbDocs = db.scannedDocumentDao().getAllScannedDocumentsList().toMutableList()
        // PDFs, thumbnails and page images all go into one scanned_docs folder, and name clashes
        // are handled by copyStagedFileToPermanentDir.
        val scanDir = File(context.filesDir, "scanned_docs").apply { mkdirs() }
        for (sIn in manifest.scannedDocuments) {
            val copiedPdf = copyStagedFileToPermanentDir(stagingDir, sIn.zipPdfEntry, scanDir, "scan_pdf")
            val copiedThumb = copyStagedFileToPermanentDir(stagingDir, sIn.zipThumbnailEntry, scanDir, "scan_thumb")

            // Documents match by trimmed name and exact creation time. A matched document is left
            // untouched, and none of its pages are merged.
            val matchDoc = dbDocs.find { it.documentName.trim() == sIn.documentName.trim() && it.createdAt == sIn.createdAt }
            // Pages are inserted only with a newly inserted document, each pointing at its new
            // document id.
            if (matchDoc == null) {
                val inserted = ScannedDocumentEntity(
                    documentName = sIn.documentName,
                    pageCount = sIn.pageCount,
                    fullExtractedText = sIn.fullExtractedText,
                    createdAt = if (sIn.createdAt > 0L) sIn.createdAt else System.currentTimeMillis(),
                    pdfPath = copiedPdf?.absolutePath ?: sIn.pdfPath,
                    thumbnailUri = copiedThumb?.absolutePath ?: sIn.thumbnailUri
                )
                val docId = db.scannedDocumentDao().insertDocument(inserted)
                val withId = inserted.copy(id = docId)
                dbDocs.add(withId)

                // insert pages
                val mappedPageOcr = sIn.pages.map { pIn ->
                    val copiedPageImg = copyStagedFileToPermanentDir(stagingDir, pIn.zipImageEntry, scanDir, "scan_${docId}_p${pIn.pageNumber}")
                    // Each page prefers its restored image path and otherwise keeps its original
                    // imagePath. The fallback prefix is used only when the staged file name is
                    // blank.
                    ScannedPageOcrEntity(
                        documentId = docId,
                        pageNumber = pIn.pageNumber,
                        extractedText = pIn.extractedText,
                        confidence = pIn.confidence,
                        imagePath = copiedPageImg?.absolutePath ?: pIn.imagePath,
                        createdAt = pIn.createdAt
                    )
                }
                if (mappedPageOcr.isNotEmpty()) {
                    db.scannedDocumentDao().insertPagesOcr(mappedPageOcr)
                }
            }
        }

        // 8. Personalization (prefs)
        val personalizationBackup = manifest.personalization
        // Profile fields are only filled when blank locally and non-blank in the backup, so local
        // values always win.
        if (personalizationBackup != null) {
            val profileManager = UserProfileManager(context)
            if (profileManager.nickname.isBlank() && personalizationBackup.nickname.isNotBlank()) {
                profileManager.nickname = personalizationBackup.nickname
            }
            if (profileManager.occupation.isBlank() && personalizationBackup.occupation.isNotBlank()) {
                profileManager.occupation = personalizationBackup.occupation
            }
            if (profileManager.moreAboutYou.isBlank() && personalizationBackup.moreAboutYou.isNotBlank()) {
                profileManager.moreAboutYou = personalizationBackup.moreAboutYou
            }
            if (profileManager.customInstructions.isBlank() && personalizationBackup.customInstructions.isNotBlank()) {
                profileManager.customInstructions = personalizationBackup.customInstructions
            }

            val adliranCreds = AdliranCredentialManager(context)
            // Credentials are written only when no national code is stored locally. The password
            // and remember flag come from the backup item as stored.
            if (adliranCreds.nationalCode.isBlank() && personalizationBackup.adliranNationalCode.isNotBlank()) {
                adliranCreds.saveCredentials(
                    personalizationBackup.adliranNationalCode,
                    personalizationBackup.adliranPassword,
                    personalizationBackup.adliranRemember
                )
            }
        }

        // Reaching this line means every table merged. Failures surface as exceptions rather than
        // as a false return.
        return true
    }

    /**
     * MIME type stored with the MediaStore Downloads entry.
     */
    private const val BACKUP_MIME_TYPE = "application/zip"

    /**
     * Rebuilds a version 1 manifest from the legacy database, holding only cases and chat
     * sessions, and merges it like a normal backup. Any exception is logged and gives false.
     */
    private suspend fun mergeLegacySqliteBackup(context: Context, legacyDbFile: File, stagingDir: File): Boolean {
        return try {
            // Restore files first
            val filesStagingDir = File(stagingDir, "internal/files")
            // The legacy archive's internal/files tree is copied into filesDir first, without
            // overwriting, so paths stored in the old rows can resolve to restored files.
            if (filesStagingDir.exists() && filesStagingDir.isDirectory) {
                copyDirectoryNonDestructive(filesStagingDir, context.filesDir)
            }

            // Extract data from legacy SQLite
            val db = SQLiteDatabase.openDatabase(legacyDbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            
            val cases = mutableListOf<BackupCaseItem>()
            val chatSessions = mutableListOf<BackupChatSessionItem>()
            
            // use closes the read-only database after the queries, before the manifest merge
            // reopens the app's own database.
            db.use { database ->
                // Cases
                if (hasTable(database, "cases")) {
                    // Columns are read by name, with defaults, so an older schema missing a column
                    // still yields a case with that field blank.
                    database.rawQuery("SELECT * FROM cases", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            cases.add(BackupCaseItem(
                                id = cursor.getLongOrDefault("id", 0L),
                                title = cursor.getStringOrDefault("title", ""),
                                clientName = cursor.getStringOrDefault("clientName", ""),
                                opposingParty = cursor.getStringOrDefault("opposingParty", ""),
                                plaintiff = cursor.getStringOrDefault("plaintiff", ""),
                                defendant = cursor.getStringOrDefault("defendant", ""),
                                description = cursor.getStringOrDefault("description", ""),
                                filingDate = cursor.getStringOrDefault("filingDate", ""),
                                currentStatus = cursor.getStringOrDefault("currentStatus", ""),
                                caseNumber = cursor.getStringOrDefault("caseNumber", ""),
                                courtBranch = cursor.getStringOrDefault("courtBranch", ""),
                                courtAuthority = cursor.getStringOrDefault("courtAuthority", ""),
                                hearingDate = cursor.getStringOrDefault("hearingDate", ""),
                                hearingTime = cursor.getStringOrDefault("hearingTime", "")
                            ))
                        }
                    }
                }
                
                // Chat Sessions
                if (hasTable(database, "chat_sessions")) {
                    database.rawQuery("SELECT * FROM chat_sessions", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            // A missing id column gives 0. Messages are then looked up for session
                            // 0, and the case-id mapping ignores that value.
                            val sessionId = cursor.getLongOrDefault("id", 0L)
                            val messages = mutableListOf<BackupChatMessageItem>()
                            
                            // The chat_messages table check runs once per session row, and without
                            // that table every session is restored with no messages.
                            if (hasTable(database, "chat_messages")) {
                                // Messages come back in creation-time order, which is the order
                                // they are inserted during the merge.
                                database.rawQuery("SELECT * FROM chat_messages WHERE sessionId = ? ORDER BY createdAt ASC", arrayOf(sessionId.toString())).use { msgCursor ->
                                    while (msgCursor.moveToNext()) {
                                        messages.add(BackupChatMessageItem(
                                            role = msgCursor.getStringOrDefault("role", "user"),
                                            text = msgCursor.getStringOrDefault("text", ""),
                                            imageUri = msgCursor.getStringOrNull("imageUri"),
                                            createdAt = msgCursor.getLongOrDefault("createdAt", 0L)
                                        ))
                                    }
                                }
                            }
                            
                            chatSessions.add(BackupChatSessionItem(
                                id = sessionId,
                                title = cursor.getStringOrDefault("title", ""),
                                createdAt = cursor.getLongOrDefault("createdAt", 0L),
                                messages = messages
                            ))
                        }
                    }
                }
            }
            
            // Legacy cases carry no events or attachments, and legacy sessions carry no image
            // files, so their zip entry fields are null.
            val manifest = FullBackupManifest(
                version = 1,
                cases = cases,
                chatSessions = chatSessions
            )
            
            // The staging folder passed on is the same one the files were copied from. No zip
            // entries are referenced, so no extra files are copied.
            mergeManifestIntoDatabase(context, manifest, stagingDir)
        } catch (e: Exception) {
            Log.e(TAG, "Error merging legacy SQLite backup", e)
            false
        }
    }

    /**
     * Copies one extracted entry into a permanent folder and returns the copy, or null when the
     * entry is missing, rejected or fails to copy.
     */
    private fun copyStagedFileToPermanentDir(
        stagingDir: File,
        zipEntryPath: String?,
        targetDir: File,
        fallbackPrefix: String
    ): File? {
        if (zipEntryPath.isNullOrBlank()) return null
        // Entry paths from the manifest go through the same check as archive entries, so a ".."
        // segment stops the copy.
        val sanitized = sanitizeZipEntryPath(zipEntryPath) ?: return null
        val source = File(stagingDir, sanitized)
        if (!source.exists() || !source.isFile) return null
        
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        
        // Only the last path segment is kept, so archived subfolders are flattened into targetDir.
        var baseName = source.name
        if (baseName.isBlank()) {
            baseName = "${fallbackPrefix}_${System.currentTimeMillis()}"
        }
        val sanitizedBaseName = sanitizeFileName(baseName)
        val targetFile = File(targetDir, sanitizedBaseName)
        
        // Handle duplicates if file exists and its size differs
        val finalTarget = if (targetFile.exists() && targetFile.length() != source.length()) {
            // A same-named file of a different size gets a timestamp prefix. For example, "a.pdf"
            // of 10 KB next to an existing 12 KB "a.pdf" is copied as "<millis>_a.pdf".
            File(targetDir, "${System.currentTimeMillis()}_$sanitizedBaseName")
        } else {
            targetFile
        }
        
        try {
            // A same-named file of the same size is reused without copying, so repeated restores
            // of one backup do not multiply files.
            if (!finalTarget.exists()) {
                source.copyTo(finalTarget)
            }
            return finalTarget
        } catch (e: Exception) {
            Log.w(TAG, "Could not copy staged file to permanent dir: ${e.message}")
            return null
        }
    }

    /**
     * Recursively copies a folder tree while leaving every existing destination file as it is.
     * Individual copy failures are ignored and the walk goes on.
     */
    private fun copyDirectoryNonDestructive(sourceDir: File, destDir: File) {
        if (!destDir.exists()) destDir.mkdirs()
        sourceDir.listFiles()?.forEach { file ->
            val destFile = File(destDir, file.name)
            if (file.isDirectory) {
                copyDirectoryNonDestructive(file, destFile)
            } else {
                if (!destFile.exists()) {
                    try {
                        file.copyTo(destFile)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Puts a copy of the zip in the public Downloads folder. Android Q and later use MediaStore,
     * older versions or a null insert result use a direct file path, and every failure is ignored.
     */
    internal fun exportCopyToPublicDownloadsBestEffort(context: Context, sourceZipFile: File) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                
                try {
                    val deleteSelection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
                    val deleteArgs = arrayOf(BACKUP_FILE_NAME)
                    // Entries with the backup's display name are deleted first, so the insert
                    // below does not sit next to an older entry of the same name.
                    resolver.delete(collection, deleteSelection, deleteArgs)
                } catch (e: Exception) {}

                // RELATIVE_PATH places the entry in the Downloads folder of primary storage.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, BACKUP_FILE_NAME)
                    put(MediaStore.MediaColumns.MIME_TYPE, BACKUP_MIME_TYPE)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }

                // insert returns null when MediaStore refuses the entry. That case skips the block
                // and falls through to the direct-path copy.
                val uri = resolver.insert(collection, values)
                uri?.let { itemUri ->
                    resolver.openOutputStream(itemUri)?.use { output ->
                        java.io.FileInputStream(sourceZipFile).use { input ->
                            input.copyTo(output)
                        }
                    }
                    // Returns once a URI was obtained, even when openOutputStream gave null and
                    // nothing was written.
                    return
                }
            }

            // Fallback for pre-Q or when the MediaStore insert returns no URI
            val legacyFile = getPublicDownloadsBackupFile()
            // The direct path is overwritten when it already exists.
            if (legacyFile != null) {
                legacyFile.parentFile?.mkdirs()
                sourceZipFile.copyTo(legacyFile, overwrite = true)
            }
        } catch (_: Exception) {
            // Best-effort only.
        }
    }

    private fun resolveLocalFile(context: Context, pathOrUri: String?): File? {
        if (pathOrUri.isNullOrBlank()) return null
        val trimmed = pathOrUri.trim()
        val file = File(trimmed)
        if (file.exists() && file.isFile) return file

        // handle file:// uris
        if (trimmed.startsWith("file://")) {
            val parsed = Uri.parse(trimmed)
            val p = parsed.path?.let { File(it) }
            if (p != null && p.exists() && p.isFile) return p
        }

        // Covers relative paths stored without a folder, such as "notes/x.m4a", which become
        // filesDir/notes/x.m4a.
        val filesDirFile = File(context.filesDir, trimmed)
        if (filesDirFile.exists() && filesDirFile.isFile) return filesDirFile

        return null
    }

    /**
     * Keeps ASCII letters, digits, dot, underscore, hyphen and the Arabic-script block, and turns
     * every other character into an underscore. For example, "my file(1).pdf" becomes
     * "my_file_1_.pdf".
     */
    private fun sanitizeFileName(raw: String): String {
        val replaced = raw.replace(Regex("[^a-zA-Z0-9._\\u0600-\\u06FF-]"), "_")
        // takeLast keeps the last 120 characters, so a long name loses its start but keeps its
        // extension.
        return replaced.takeLast(120)
    }

    /**
     * Backslashes become slashes and leading slashes are dropped, so "\files\a.pdf" and
     * "/files/a.pdf" both become "files/a.pdf", while "files/../x" gives null.
     */
    private fun sanitizeZipEntryPath(entryName: String): String? {
        val normalized = entryName.replace('\\', '/').trimStart('/')
        // Any name with a ".." path segment is rejected and returns null; "a..b.txt" is kept.
        if (normalized.isBlank() || normalized.split('/').any { it == ".." }) return null
        return normalized
    }

    /**
     * Trimmed parts are joined with "|", so whitespace differences do not prevent a match. A "|"
     * inside a part is not escaped.
     */
    private fun lawSignature(lawTitle: String, articleNumber: String, content: String): String {
        return "${lawTitle.trim()}|${articleNumber.trim()}|${content.trim()}"
    }

    /**
     * Combines two texts without losing either. A blank incoming text keeps the existing one, a
     * blank existing text takes the incoming one, and one text containing the other keeps the
     * longer. For example, "a" and "ab" give "ab", while "x" and "y" give "x", "---" and "y" on
     * separate lines.
     */
    private fun mergeNonDestructiveText(existing: String, incoming: String): String {
        val a = existing.trim()
        val b = incoming.trim()
        if (b.isEmpty()) return existing
        if (a.isEmpty()) return b
        if (a.contains(b)) return existing
        if (b.contains(a)) return b
        return "$a\n---\n$b"
    }

    /**
     * Merges comma-separated tags, keeping first-seen order and dropping blanks and repeats. For
     * example, "a, b" and "b,c" give "a,b,c", but a blank side returns the other side unchanged
     * and untrimmed.
     */
    private fun mergeCsvTags(existing: String, incoming: String): String {
        if (incoming.isBlank()) return existing
        if (existing.isBlank()) return incoming
        val tagsA = existing.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        val tagsB = incoming.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        tagsA.addAll(tagsB)
        return tagsA.joinToString(",")
    }

    /**
     * Checks sqlite_master for a table of that name. A query error counts as no table.
     */
    private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean {
        return try {
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                arrayOf(tableName)
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * getColumnIndex returns -1 for a missing column, so a missing column and an SQL NULL both
     * give the fallback.
     */
    private fun Cursor.getStringOrDefault(col: String, fallback: String): String {
        val idx = getColumnIndex(col)
        return if (idx < 0 || isNull(idx)) fallback else getString(idx) ?: fallback
    }

    /**
     * Same checks as getStringOrDefault, but returns null for a missing or NULL column.
     */
    private fun Cursor.getStringOrNull(col: String): String? {
        val idx = getColumnIndex(col)
        return if (idx < 0 || isNull(idx)) null else getString(idx)
    }

    /**
     * A missing or NULL column gives the fallback, and any other value is read with getLong.
     */
    private fun Cursor.getLongOrDefault(col: String, fallback: Long): Long {
        val idx = getColumnIndex(col)
        return if (idx < 0 || isNull(idx)) fallback else getLong(idx)
    }

    /**
     * Writes every manifest field by hand with the same key names deserializeManifestFromJson
     * reads, so a key renamed on one side must be renamed on the other.
     */
    private fun serializeManifestToJson(manifest: FullBackupManifest): String {
        val root = JSONObject()
        root.put("version", manifest.version)
        root.put("createdAt", manifest.createdAt)

        // Books
        val booksArr = JSONArray()
        manifest.books.forEach { b ->
            val obj = JSONObject()
            obj.put("id", b.id)
            obj.put("title", b.title)
            obj.put("category", b.category)
            obj.put("description", b.description)
            obj.put("isFavorite", b.isFavorite)
            // Null values are written as JSONObject.NULL, so the key is present and reads back as
            // null through optNullableString.
            obj.put("filePath", b.filePath ?: JSONObject.NULL)
            obj.put("coverImagePath", b.coverImagePath ?: JSONObject.NULL)
            obj.put("isAsset", b.isAsset)
            obj.put("zipFileEntry", b.zipFileEntry ?: JSONObject.NULL)
            obj.put("zipCoverEntry", b.zipCoverEntry ?: JSONObject.NULL)

            val pagesArr = JSONArray()
            b.pages.forEach { p ->
                val pObj = JSONObject()
                pObj.put("pageNumber", p.pageNumber)
                pObj.put("content", p.content)
                pagesArr.put(pObj)
            }
            obj.put("pages", pagesArr)
            booksArr.put(obj)
        }
        root.put("books", booksArr)

        // Articles
        val articlesArr = JSONArray()
        manifest.articles.forEach { a ->
            val obj = JSONObject()
            obj.put("title", a.title)
            obj.put("content", a.content)
            obj.put("author", a.author)
            obj.put("date", a.date)
            articlesArr.put(obj)
        }
        root.put("articles", articlesArr)

        // Law Articles
        val lawArr = JSONArray()
        manifest.lawArticles.forEach { l ->
            val obj = JSONObject()
            obj.put("lawTitle", l.lawTitle)
            obj.put("category", l.category)
            obj.put("articleNumber", l.articleNumber)
            obj.put("articleNumberInt", l.articleNumberInt)
            obj.put("title", l.title)
            obj.put("content", l.content)
            obj.put("note", l.note)
            obj.put("isFavorite", l.isFavorite)
            obj.put("userNote", l.userNote)
            obj.put("tags", l.tags)
            obj.put("isCustomAdded", l.isCustomAdded)
            lawArr.put(obj)
        }
        root.put("lawArticles", lawArr)

        // Cases
        val casesArr = JSONArray()
        manifest.cases.forEach { c ->
            val obj = JSONObject()
            obj.put("id", c.id)
            obj.put("title", c.title)
            obj.put("clientName", c.clientName)
            obj.put("opposingParty", c.opposingParty)
            obj.put("plaintiff", c.plaintiff)
            obj.put("defendant", c.defendant)
            obj.put("description", c.description)
            obj.put("filingDate", c.filingDate)
            obj.put("currentStatus", c.currentStatus)
            obj.put("caseNumber", c.caseNumber)
            obj.put("courtBranch", c.courtBranch)
            obj.put("courtAuthority", c.courtAuthority)
            obj.put("hearingDate", c.hearingDate)
            obj.put("hearingTime", c.hearingTime)

            val eventsArr = JSONArray()
            c.events.forEach { e ->
                val eObj = JSONObject()
                eObj.put("date", e.date)
                eObj.put("description", e.description)
                eventsArr.put(eObj)
            }
            obj.put("events", eventsArr)

            val attachArr = JSONArray()
            c.attachments.forEach { at ->
                val atObj = JSONObject()
                atObj.put("fileName", at.fileName)
                atObj.put("filePath", at.filePath)
                atObj.put("fileType", at.fileType)
                atObj.put("createdAt", at.createdAt)
                atObj.put("zipEntry", at.zipEntry ?: JSONObject.NULL)
                attachArr.put(atObj)
            }
            obj.put("attachments", attachArr)
            casesArr.put(obj)
        }
        root.put("cases", casesArr)

        // Appointments
        val apptsArr = JSONArray()
        manifest.appointments.forEach { a ->
            val obj = JSONObject()
            obj.put("title", a.title)
            obj.put("location", a.location)
            obj.put("notes", a.notes)
            obj.put("startTime", a.startTime)
            obj.put("endTime", a.endTime)
            obj.put("reminderEnabled", a.reminderEnabled)
            obj.put("voiceNotePath", a.voiceNotePath ?: JSONObject.NULL)
            obj.put("zipVoiceNoteEntry", a.zipVoiceNoteEntry ?: JSONObject.NULL)
            obj.put("caseId", a.caseId ?: JSONObject.NULL)
            obj.put("caseTitle", a.caseTitle ?: JSONObject.NULL)
            apptsArr.put(obj)
        }
        root.put("appointments", apptsArr)

        // Chat Sessions
        val sessionsArr = JSONArray()
        manifest.chatSessions.forEach { s ->
            val obj = JSONObject()
            obj.put("id", s.id)
            obj.put("title", s.title)
            obj.put("createdAt", s.createdAt)

            val msgsArr = JSONArray()
            s.messages.forEach { m ->
                val mObj = JSONObject()
                mObj.put("role", m.role)
                mObj.put("text", m.text)
                mObj.put("imageUri", m.imageUri ?: JSONObject.NULL)
                mObj.put("zipImageEntry", m.zipImageEntry ?: JSONObject.NULL)
                mObj.put("createdAt", m.createdAt)
                msgsArr.put(mObj)
            }
            obj.put("messages", msgsArr)
            sessionsArr.put(obj)
        }
        root.put("chatSessions", sessionsArr)

        // Scanned Documents
        val scanArr = JSONArray()
        manifest.scannedDocuments.forEach { d ->
            val obj = JSONObject()
            obj.put("documentName", d.documentName)
            obj.put("pageCount", d.pageCount)
            obj.put("fullExtractedText", d.fullExtractedText)
            obj.put("createdAt", d.createdAt)
            obj.put("pdfPath", d.pdfPath ?: JSONObject.NULL)
            obj.put("zipPdfEntry", d.zipPdfEntry ?: JSONObject.NULL)
            obj.put("thumbnailUri", d.thumbnailUri ?: JSONObject.NULL)
            obj.put("zipThumbnailEntry", d.zipThumbnailEntry ?: JSONObject.NULL)

            val scanPagesArr = JSONArray()
            d.pages.forEach { p ->
                val pObj = JSONObject()
                pObj.put("pageNumber", p.pageNumber)
                pObj.put("extractedText", p.extractedText)
                pObj.put("confidence", p.confidence)
                pObj.put("imagePath", p.imagePath ?: JSONObject.NULL)
                pObj.put("zipImageEntry", p.zipImageEntry ?: JSONObject.NULL)
                pObj.put("createdAt", p.createdAt)
                scanPagesArr.put(pObj)
            }
            obj.put("pages", scanPagesArr)
            scanArr.put(obj)
        }
        root.put("scannedDocuments", scanArr)

        // Personalization
        manifest.personalization?.let { pers ->
            val pObj = JSONObject()
            pObj.put("nickname", pers.nickname)
            pObj.put("occupation", pers.occupation)
            pObj.put("moreAboutYou", pers.moreAboutYou)
            pObj.put("customInstructions", pers.customInstructions)
            pObj.put("adliranNationalCode", pers.adliranNationalCode)
            pObj.put("adliranPassword", pers.adliranPassword)
            pObj.put("adliranMobileNumber", pers.adliranMobileNumber)
            pObj.put("adliranRemember", pers.adliranRemember)
            // The profile-photo entry is written when set. The writer in this class never sets it,
            // so it stays null.
            pObj.put("zipProfilePhotoEntry", pers.zipProfilePhotoEntry ?: JSONObject.NULL)
            root.put("personalization", pObj)
        }

        // An indent of two spaces makes the manifest readable, at the cost of a larger file.
        return root.toString(2)
    }

    // Missing keys, JSON nulls, empty strings and the literal "null" all read as null.
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val s = optString(key, "")
        if (s.isEmpty() || s == "null") return null
        return s
    }

    /**
     * Default version applied when a manifest has no version key.
     */
    private const val BACKUP_VERSION = 2

    // ── Internal helpers ─────────────────────────────────────────────────────

    private fun deserializeManifestFromJson(json: String): FullBackupManifest? {
        // Any exception, including malformed JSON or an array element that is not an object,
        // discards the whole manifest and returns null, so the restore stops.
        return try {
            val root = JSONObject(json)

            val books = mutableListOf<BackupBookItem>()
            // A missing array gives an empty list for that table, so manifests from the legacy
            // path or with fewer sections still parse.
            val booksArray = root.optJSONArray("books")
            booksArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val b = arr.getJSONObject(i)
                    val pages = mutableListOf<BackupBookPageItem>()
                    b.optJSONArray("pages")?.let { pArr ->
                        for (j in 0 until pArr.length()) {
                            val p = pArr.getJSONObject(j)
                            // Missing page numbers become 0 and missing content becomes an empty
                            // string.
                            pages.add(BackupBookPageItem(p.optInt("pageNumber", 0), p.optString("content", "")))
                        }
                    }
                    books.add(
                        BackupBookItem(
                            id = b.optLong("id", 0L),
                            title = b.optString("title", ""),
                            category = b.optString("category", ""),
                            description = b.optString("description", ""),
                            isFavorite = b.optBoolean("isFavorite", false),
                            filePath = b.optNullableString("filePath"),
                            coverImagePath = b.optNullableString("coverImagePath"),
                            isAsset = b.optBoolean("isAsset", false),
                            zipFileEntry = b.optNullableString("zipFileEntry"),
                            zipCoverEntry = b.optNullableString("zipCoverEntry"),
                            pages = pages
                        )
                    )
                }
            }

            val articles = mutableListOf<BackupArticleItem>()
            val articlesArray = root.optJSONArray("articles")
            articlesArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val a = arr.getJSONObject(i)
                    articles.add(
                        BackupArticleItem(
                            title = a.optString("title", ""),
                            content = a.optString("content", ""),
                            author = a.optString("author", ""),
                            date = a.optString("date", "")
                        )
                    )
                }
            }

            val lawArticles = mutableListOf<BackupLawArticleItem>()
            val lawArticlesArray = root.optJSONArray("lawArticles")
            lawArticlesArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val la = arr.getJSONObject(i)
                    lawArticles.add(
                        BackupLawArticleItem(
                            lawTitle = la.optString("lawTitle", ""),
                            category = la.optString("category", ""),
                            articleNumber = la.optString("articleNumber", ""),
                            articleNumberInt = la.optInt("articleNumberInt", 0),
                            title = la.optString("title", ""),
                            content = la.optString("content", ""),
                            note = la.optString("note", ""),
                            isFavorite = la.optBoolean("isFavorite", false),
                            userNote = la.optString("userNote", ""),
                            tags = la.optString("tags", ""),
                            isCustomAdded = la.optBoolean("isCustomAdded", false)
                        )
                    )
                }
            }

            val cases = mutableListOf<BackupCaseItem>()
            val casesArray = root.optJSONArray("cases")
            casesArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val c = arr.getJSONObject(i)
                    val events = mutableListOf<BackupCaseEventItem>()
                    c.optJSONArray("events")?.let { eArr ->
                        for (j in 0 until eArr.length()) {
                            val ev = eArr.getJSONObject(j)
                            events.add(BackupCaseEventItem(ev.optString("date", ""), ev.optString("description", "")))
                        }
                    }
                    val attachments = mutableListOf<BackupCaseAttachmentItem>()
                    c.optJSONArray("attachments")?.let { aArr ->
                        for (j in 0 until aArr.length()) {
                            val att = aArr.getJSONObject(j)
                            attachments.add(
                                BackupCaseAttachmentItem(
                                    fileName = att.optString("fileName", ""),
                                    filePath = att.optString("filePath", ""),
                                    fileType = att.optString("fileType", ""),
                                    createdAt = att.optLong("createdAt", 0L),
                                    zipEntry = att.optNullableString("zipEntry")
                                )
                            )
                        }
                    }
                    cases.add(
                        BackupCaseItem(
                            id = c.optLong("id", 0L),
                            title = c.optString("title", ""),
                            clientName = c.optString("clientName", ""),
                            opposingParty = c.optString("opposingParty", ""),
                            plaintiff = c.optString("plaintiff", ""),
                            defendant = c.optString("defendant", ""),
                            description = c.optString("description", ""),
                            filingDate = c.optString("filingDate", ""),
                            currentStatus = c.optString("currentStatus", ""),
                            caseNumber = c.optString("caseNumber", ""),
                            courtBranch = c.optString("courtBranch", ""),
                            courtAuthority = c.optString("courtAuthority", ""),
                            hearingDate = c.optString("hearingDate", ""),
                            hearingTime = c.optString("hearingTime", ""),
                            events = events,
                            attachments = attachments
                        )
                    )
                }
            }

            val appointments = mutableListOf<BackupAppointmentItem>()
            val appointmentsArray = root.optJSONArray("appointments")
            appointmentsArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val ap = arr.getJSONObject(i)
                    // reminderEnabled defaults to true when absent. caseId is read only when
                    // present and not JSON null, so a missing key stays null instead of becoming
                    // 0.
                    appointments.add(
                        BackupAppointmentItem(
                            title = ap.optString("title", ""),
                            location = ap.optString("location", ""),
                            notes = ap.optString("notes", ""),
                            startTime = ap.optLong("startTime", 0L),
                            endTime = ap.optLong("endTime", 0L),
                            reminderEnabled = ap.optBoolean("reminderEnabled", true),
                            voiceNotePath = ap.optNullableString("voiceNotePath"),
                            zipVoiceNoteEntry = ap.optNullableString("zipVoiceNoteEntry"),
                            caseId = if (ap.has("caseId") && !ap.isNull("caseId")) ap.optLong("caseId") else null,
                            caseTitle = ap.optNullableString("caseTitle")
                        )
                    )
                }
            }

            val chatSessions = mutableListOf<BackupChatSessionItem>()
            val chatSessionsArray = root.optJSONArray("chatSessions")
            chatSessionsArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val cs = arr.getJSONObject(i)
                    val msgs = mutableListOf<BackupChatMessageItem>()
                    cs.optJSONArray("messages")?.let { mArr ->
                        for (j in 0 until mArr.length()) {
                            val msg = mArr.getJSONObject(j)
                            msgs.add(
                                BackupChatMessageItem(
                                    role = msg.optString("role", "user"),
                                    text = msg.optString("text", ""),
                                    imageUri = msg.optNullableString("imageUri"),
                                    zipImageEntry = msg.optNullableString("zipImageEntry"),
                                    createdAt = msg.optLong("createdAt", 0L)
                                )
                            )
                        }
                    }
                    chatSessions.add(
                        BackupChatSessionItem(
                            id = cs.optLong("id", 0L),
                            title = cs.optString("title", ""),
                            createdAt = cs.optLong("createdAt", 0L),
                            messages = msgs
                        )
                    )
                }
            }

            val scannedDocuments = mutableListOf<BackupScannedDocumentItem>()
            val scannedDocumentsArray = root.optJSONArray("scannedDocuments")
            scannedDocumentsArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val sd = arr.getJSONObject(i)
                    val pages = mutableListOf<BackupScannedPageItem>()
                    sd.optJSONArray("pages")?.let { pArr ->
                        for (j in 0 until pArr.length()) {
                            val p = pArr.getJSONObject(j)
                            // confidence is read as a double and narrowed to Float, with 0 when
                            // absent.
                            pages.add(
                                BackupScannedPageItem(
                                    pageNumber = p.optInt("pageNumber", 0),
                                    extractedText = p.optString("extractedText", ""),
                                    confidence = p.optDouble("confidence", 0.0).toFloat(),
                                    imagePath = p.optNullableString("imagePath"),
                                    zipImageEntry = p.optNullableString("zipImageEntry"),
                                    createdAt = p.optLong("createdAt", 0L)
                                )
                            )
                        }
                    }
                    scannedDocuments.add(
                        BackupScannedDocumentItem(
                            documentName = sd.optString("documentName", ""),
                            pageCount = sd.optInt("pageCount", 0),
                            fullExtractedText = sd.optString("fullExtractedText", ""),
                            createdAt = sd.optLong("createdAt", 0L),
                            pdfPath = sd.optNullableString("pdfPath"),
                            zipPdfEntry = sd.optNullableString("zipPdfEntry"),
                            thumbnailUri = sd.optNullableString("thumbnailUri"),
                            zipThumbnailEntry = sd.optNullableString("zipThumbnailEntry"),
                            pages = pages
                        )
                    )
                }
            }

            var personalization: BackupPersonalizationItem? = null
            // A missing personalization object leaves the field null, and the merge then skips all
            // profile and credential updates.
            val pObj = root.optJSONObject("personalization")
            if (pObj != null) {
                personalization = BackupPersonalizationItem(
                    nickname = pObj.optString("nickname", ""),
                    occupation = pObj.optString("occupation", ""),
                    moreAboutYou = pObj.optString("moreAboutYou", ""),
                    customInstructions = pObj.optString("customInstructions", ""),
                    adliranNationalCode = pObj.optString("adliranNationalCode", ""),
                    adliranPassword = pObj.optString("adliranPassword", ""),
                    adliranMobileNumber = pObj.optString("adliranMobileNumber", ""),
                    adliranRemember = pObj.optBoolean("adliranRemember", false),
                    zipProfilePhotoEntry = pObj.optNullableString("zipProfilePhotoEntry")
                )
            }

            // createdAt defaults to 0 when absent, which the merge code treats as a missing
            // creation time.
            FullBackupManifest(
                version = root.optInt("version", BACKUP_VERSION),
                createdAt = root.optLong("createdAt", 0L),
                books = books,
                articles = articles,
                lawArticles = lawArticles,
                cases = cases,
                appointments = appointments,
                chatSessions = chatSessions,
                scannedDocuments = scannedDocuments,
                personalization = personalization
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error deserializing backup manifest", e)
            null
        }
    }

}
