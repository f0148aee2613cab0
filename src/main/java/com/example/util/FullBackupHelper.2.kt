package com.example.util

import android.content.Context
import android.util.Log
import com.example.data.AppDatabase
import com.example.data.UserProfileManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FullBackupHelper {
    private const val TAG = "FullBackupHelper"
    private const val MANIFEST_FILENAME = "backup_manifest.json"
    /**
     * Written into every manifest as its version field.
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
        val db = AppDatabase.getDatabase(context)
        // Keyed by entry name, so a repeated name would overwrite the earlier file rather than
        // reach ZipOutputStream, which throws on duplicate entries. Ids and list indexes in each
        // name keep them distinct. The map keeps insertion order, so files are zipped in
        // collection order.
        val fileMapToZip = mutableMapOf<String, File>() // zipEntryName -> File on disk

        var attachmentsCount = 0
        
        // 1. Books
        val rawBooks = db.bookDao().getAllBooksList()
        val backupBooks = rawBooks.map { book ->
            val pages = if (book.isAsset) {
                // Asset books carry no pages and, below, no file entry. Only their metadata and
                // original filePath are kept.
                emptyList()
            } else {
                db.bookDao().getPagesListForBook(book.id).map { page ->
                    BackupBookPageItem(page.pageNumber, page.content)
                }
            }
            
            val zipFileEntryName = if (!book.isAsset && !book.filePath.isNullOrBlank()) {
                val file = resolveLocalFile(context, book.filePath)
                if (file != null && file.exists() && file.isFile) {
                    val safeFileName = sanitizeFileName(file.name)
                    val entryName = "files/books/book_${book.id}_$safeFileName"
                    fileMapToZip[entryName] = file
                    entryName
                } else {
                    null
                }
            } else {
                null
            }
            
            // Unlike the book file, the cover is zipped for asset books too.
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
            
            BackupBookItem(
                id = book.id,
                title = book.title,
                category = book.category,
                description = book.description,
                isFavorite = book.isFavorite,
                filePath = book.filePath,
                coverImagePath = book.coverImagePath,
                isAsset = book.isAsset,
                zipFileEntryName = zipFileEntryName,
                zipCoverEntryName = zipCoverEntryName,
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
        val backupLaws = mutableListOf<BackupLawArticleItem>()
        val allLaws = db.lawDao().getAllArticlesList()
        for (law in allLaws) {
            // With fewer than 500 law rows, any law that is neither a favorite nor noted counts as
            // user-added, so every row of a small table is stored. With 500 or more, only the tag
            // or the fixed category name marks a law as user-added.
            val isUserAdded = law.tags.contains("user_added") || 
                             law.category == "موارد افزوده شده" || 
                             (allLaws.size < 500 && !law.isFavorite && law.userNote.isBlank())
            // Any non-blank tag string counts as user data, including one that holds only the
            // "user_added" tag.
            val hasUserData = law.isFavorite || law.userNote.isNotBlank() || law.tags.isNotBlank()
            
            // Stored: user-added laws, laws with favorites, notes or tags,
            // and every law when the table holds fewer than 500 articles.
            val shouldStore = isUserAdded || hasUserData
            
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
                        isNumericStructure = isUserAdded
                    )
                )
            }
        }

        // 4. Cases & Attachments
        val backupCases = mutableListOf<BackupCaseItem>()
        val allCases = db.caseDao().getAllCasesList()
        for (c in allCases) {
            val events = db.caseDao().getEventsListForCase(c.id).map { event ->
                BackupCaseEventItem(event.date, event.description)
            }
            
            val attachments = db.caseDao().getAttachmentsListForCase(c.id)
            val backupAttachments = attachments.mapIndexed { index, att ->
                val file = resolveLocalFile(context, att.filePath)
                val zipEntryName = if (file != null && file.exists() && file.isFile) {
                    // Falls back to the stored attachment name only when the resolved file's own
                    // name is blank.
                    val safeName = sanitizeFileName(file.name.ifBlank { att.fileName })
                    // The index is the position within this case's attachment list. The name
                    // therefore depends on the order the DAO returns.
                    val entryName = "files/case_attachments/case_${c.id}_att_${index}_$safeName"
                    fileMapToZip[entryName] = file
                    entryName
                } else null
                // Counts every attachment row, whether or not its file was found and zipped. The
                // summary therefore reflects database rows, not zip entries.
                attachmentsCount++
                
                BackupCaseAttachmentItem(
                    fileName = att.fileName,
                    filePath = att.filePath,
                    fileType = att.fileType,
                    createdAt = att.createdAt,
                    zipEntryName = zipEntryName
                )
            }
            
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
        val allAppointments = db.appointmentDao().getAllAppointmentsList()
        for ((index, app) in allAppointments.withIndex()) {
            val voiceFile = if (!app.voiceNotePath.isNullOrBlank()) {
                resolveLocalFile(context, app.voiceNotePath)
            } else null
            
            val zipVoiceEntryName = if (voiceFile != null && voiceFile.exists() && voiceFile.isFile) {
                val safeName = sanitizeFileName(voiceFile.name)
                // Appointments use their list position rather than an id. With 0-based indexes,
                // the third appointment yields "app_2_<name>".
                val entryName = "files/appointments/app_${index}_$safeName"
                fileMapToZip[entryName] = voiceFile
                entryName
            } else null
            
            backupAppointments.add(
                BackupAppointmentItem(
                    title = app.title,
                    location = app.location,
                    notes = app.notes,
                    startTime = app.startTime,
                    endTime = app.endTime,
                    reminderEnabled = app.reminderEnabled,
                    voiceNotePath = app.voiceNotePath,
                    zipVoiceNoteEntryName = zipVoiceEntryName,
                    caseId = app.caseId,
                    caseTitle = app.caseTitle
                )
            )
        }

        // 6. Chat History
        val backupChatSessions = mutableListOf<BackupChatSessionItem>()
        val allSessions = db.chatDao().getAllSessionsList()
        for (session in allSessions) {
            val messages = db.chatDao().getMessagesListForSession(session.id).mapIndexed { index, msg ->
                val imgFile = if (!msg.imageUri.isNullOrBlank()) {
                    resolveLocalFile(context, msg.imageUri)
                } else null
                
                val zipImageEntryName = if (imgFile != null && imgFile.exists() && imgFile.isFile) {
                    val safeName = sanitizeFileName(imgFile.name)
                    // The index restarts at 0 for each session, so the session id is needed to
                    // keep names unique across sessions.
                    val entryName = "files/chat_images/chat_${session.id}_msg_${index}_$safeName"
                    fileMapToZip[entryName] = imgFile
                    entryName
                } else null
                
                BackupChatMessageItem(
                    role = msg.role,
                    text = msg.text,
                    imageUri = msg.imageUri,
                    zipImageEntryName = zipImageEntryName,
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
        val allScannedDocs = db.scannedDocumentDao().getAllScannedDocumentsList()
        for (doc in allScannedDocs) {
            // Local PDF file
            val pdfFile = if (!doc.pdfPath.isNullOrBlank()) resolveLocalFile(context, doc.pdfPath) else null
            val zipPdfEntryName = if (pdfFile != null && pdfFile.exists() && pdfFile.isFile) {
                val safeName = sanitizeFileName(pdfFile.name)
                val entryName = "files/scanned_docs/doc_${doc.id}_$safeName"
                fileMapToZip[entryName] = pdfFile
                entryName
            } else null
            
            // Thumbnail
            val thumbnailFile = if (!doc.thumbnailUri.isNullOrBlank()) resolveLocalFile(context, doc.thumbnailUri) else null
            val zipThumbnailEntryName = if (thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.isFile) {
                val safeName = sanitizeFileName(thumbnailFile.name)
                val entryName = "files/scanned_docs/thumb_${doc.id}_$safeName"
                fileMapToZip[entryName] = thumbnailFile
                entryName
            } else null
            
            // Pages
            val pages = db.scannedDocumentDao().getPagesListForDocument(doc.id).mapIndexed { index, page ->
                val pageFile = if (!page.imagePath.isNullOrBlank()) resolveLocalFile(context, page.imagePath) else null
                val pageZipEntryName = if (pageFile != null && pageFile.exists() && pageFile.isFile) {
                    val safeName = sanitizeFileName(pageFile.name)
                    // Uses the list index, not page.pageNumber. The name stays unique even if two
                    // pages share a number.
                    val entryName = "files/scanned_docs/doc_${doc.id}_page_${index}_$safeName"
                    fileMapToZip[entryName] = pageFile
                    entryName
                } else null
                
                BackupScannedPageItem(
                    pageNumber = page.pageNumber,
                    extractedText = page.extractedText,
                    confidence = page.confidence,
                    imagePath = page.imagePath,
                    zipImageEntryName = pageZipEntryName,
                    createdAt = page.createdAt
                )
            }
            
            backupScannedDocuments.add(
                BackupScannedDocumentItem(
                    documentName = doc.documentName,
                    pageCount = doc.pageCount,
                    fullExtractedText = doc.fullExtractedText,
                    createdAt = doc.createdAt,
                    pdfPath = doc.pdfPath,
                    zipPdfEntryName = zipPdfEntryName,
                    thumbnailUri = doc.thumbnailUri,
                    zipThumbnailEntryName = zipThumbnailEntryName,
                    pages = pages
                )
            )
        }

        // 8. Personalization
        val profileManager = UserProfileManager(context)
        val credentialManager = AdliranCredentialManager(context)
        // Only the national code and the autofill flag come from the credential manager. Password
        // and email are always written as empty strings.
        val personalization = BackupPersonalizationItem(
            nickname = profileManager.nickname,
            occupation = profileManager.occupation,
            moreAboutYou = profileManager.moreAboutYou,
            customInstructions = profileManager.customInstructions,
            nationalId = credentialManager.nationalCode,
            password = "",
            email = "",
            autoFillEnabled = credentialManager.isAutoFillEnabled
        )

        // Generate Manifest
        val manifest = FullBackupManifest(
            version = CURRENT_BACKUP_SCHEMA_VERSION,
            timestamp = System.currentTimeMillis(),
            books = backupBooks,
            articles = backupArticles,
            laws = backupLaws,
            cases = backupCases,
            appointments = backupAppointments,
            chats = backupChatSessions,
            scanner = backupScannedDocuments,
            personalization = personalization
        )
        
        val manifestJson = serializeManifestToJson(manifest)
        // Encoded as UTF-8 because titles, notes and content may hold non-ASCII text. The whole
        // manifest is held in memory before any zip entry is written.
        val manifestBytes = manifestJson.toByteArray(Charsets.UTF_8)
        
        // 9. Write ZIP file stream
        ZipOutputStream(BufferedOutputStream(outputStream)).use { zos ->
            // 9a. Write backup_manifest.json
            zos.putNextEntry(ZipEntry(MANIFEST_FILENAME))
            // The manifest is always the first entry, ahead of all binary files.
            zos.write(manifestBytes)
            zos.closeEntry()
            
            // 9b. Write all gathered binary files
            val buffer = ByteArray(8192)
            // One 8 KB buffer is reused for every file, and each file is streamed rather than
            // loaded whole.
            for ((entryName, file) in fileMapToZip) {
                // Rechecked because the file can disappear between collection and writing. The
                // manifest is already written, so a file skipped here is still named in the
                // manifest.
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
                        Log.w(TAG, "Skipping unreadable attachment file ${file.absolutePath}: ${e.message}")
                    }
                }
            }
            // Closing the ZipOutputStream on leaving `use` also closes the caller's outputStream,
            // so it cannot be written to after this returns.
            zos.flush()
        }
        
        // Asset books are excluded from the count, though they are still present in the manifest.
        val realBooksCount = backupBooks.count { !it.isAsset }
        // The law figure is the number of stored law rows, which can include favorites, noted or
        // tagged laws as well as user-added ones.
        return "شامل: ${backupCases.size} پرونده ($attachmentsCount پیوست/صوت) • $realBooksCount کتاب/PDF • ${backupChatSessions.size} گفتگوی هوشمند • ${backupLaws.size} ماده و یادداشت"
    }

}
