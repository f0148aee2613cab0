package com.example.util

import android.content.Context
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
import java.io.File

/**
 * Restores a full backup by merging it into what is already on the device, matching records on
 * content fields rather than on backup row ids.
 */
object FullBackupHelper {

    // Merges a restored backup manifest into the local database without removing existing data.
    // Files referenced by the backup are copied from the staging directory into permanent app storage.
    private suspend fun mergeManifestIntoDatabase(
        context: Context,
        manifest: FullBackupManifest,
        stagingDir: File
    ): Boolean {
        val db = AppDatabase.getDatabase(context)

        // 1. Books
        val existingBooks = db.bookDao().getAllBooksList().toMutableList()
        val permanentBooksDir = File(context.filesDir, "imported_books").apply { mkdirs() }
        val permanentCoversDir = File(context.filesDir, "book_covers").apply { mkdirs() }
        for (bIn in manifest.books) {
            // Both files are copied for every incoming book, before matching, so the copies exist
            // even when the matched local book keeps its own paths.
            val copiedFile = copyStagedFileToPermanentDir(stagingDir, bIn.zipFileEntry, permanentBooksDir, "book")
            val copiedCover = copyStagedFileToPermanentDir(stagingDir, bIn.zipCoverEntry, permanentCoversDir, "cover")

            // An incoming asset book matches a local asset book by trimmed title, or by the same
            // non-blank file path. A non-asset book matches only a non-asset book with the same
            // trimmed title and category.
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
                // The local path is replaced only when it is blank, or when a non-asset book's
                // file is gone from disk. Asset paths are never checked with File.exists.
                val bFilePath = if (local.filePath.isNullOrBlank() || (!local.isAsset && !File(local.filePath).exists())) {
                    copiedFile?.absolutePath ?: local.filePath ?: bIn.filePath
                } else local.filePath
                val bCoverPath = if (local.coverImagePath.isNullOrBlank() || !File(local.coverImagePath).exists()) {
                    copiedCover?.absolutePath ?: local.coverImagePath ?: bIn.coverImagePath
                } else local.coverImagePath

                if (isFav != local.isFavorite || bFilePath != local.filePath || bCoverPath != local.coverImagePath) {
                    val updated = local.copy(isFavorite = isFav, filePath = bFilePath, coverImagePath = bCoverPath)
                    db.bookDao().insertBook(updated)
                    existingBooks[matchIndex] = updated
                }

                // Backup pages are added only to a local non-asset book that has none, so the two
                // page sets are never mixed.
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
                val rowId = db.bookDao().insertBook(inserted)
                // The new row, with its id, goes into the working list so a later duplicate in the
                // same manifest matches it instead of being inserted again.
                val withId = inserted.copy(id = rowId)
                existingBooks.add(withId)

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
        for (aIn in manifest.articles) {
            val exists = existingArticles.any { it.title.trim() == aIn.title.trim() && it.content.trim() == aIn.content.trim() }
            if (!exists) {
                val inserted = Article(title = aIn.title, content = aIn.content, author = aIn.author, date = aIn.date)
                db.articleDao().insertArticle(inserted)
                existingArticles.add(inserted)
            }
        }

        // 3. Laws
        val existingLaws = db.lawDao().getAllArticlesList()
        // signatureMap finds an exact copy of an article (title, number and content). keyMap finds
        // the same title and article number even when the content differs.
        val signatureMap = HashMap<String, LawArticle>(existingLaws.size)
        val keyMap = HashMap<String, LawArticle>(existingLaws.size)
        for (law in existingLaws) {
            signatureMap[lawSignature(law.lawTitle, law.articleNumber, law.content)] = law
            // The first article found for a law title and article number is kept
            val lawKey = "${law.lawTitle.trim()}|${law.articleNumber.trim()}"
            if (!keyMap.containsKey(lawKey)) {
                keyMap[lawKey] = law
            }
        }

        for (inItem in manifest.lawArticles) {
            val signature = lawSignature(inItem.lawTitle, inItem.articleNumber, inItem.content)
            val key = "${inItem.lawTitle.trim()}|${inItem.articleNumber.trim()}"

            val sigMatch = signatureMap[signature]
            if (sigMatch != null) {
                val updatedFav = sigMatch.isFavorite || inItem.isFavorite
                val updatedNote = mergeNonDestructiveText(sigMatch.userNote, inItem.userNote)
                // The note field is taken from the backup only when the local one is blank, while
                // userNote is merged through mergeNonDestructiveText.
                val updatedNote2 = if (sigMatch.note.isBlank()) inItem.note else sigMatch.note
                val updatedTags = mergeCsvTags(sigMatch.tags, inItem.tags)

                if (updatedFav != sigMatch.isFavorite || updatedNote != sigMatch.userNote || updatedNote2 != sigMatch.note || updatedTags != sigMatch.tags) {
                    val fixed = sigMatch.copy(isFavorite = updatedFav, userNote = updatedNote, note = updatedNote2, tags = updatedTags)
                    db.lawDao().updateArticle(fixed)
                    signatureMap[signature] = fixed
                    keyMap[key] = fixed
                }
            } else if (inItem.isCustomAdded || !keyMap.containsKey(key)) {
                val finalTags = if (inItem.isCustomAdded) {
                    // This is a substring check on the CSV text, so any tag containing
                    // "user_added" counts as present.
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
                // keyMap keeps the first row for a key, so a custom article inserted under an
                // existing key does not displace it.
                if (!keyMap.containsKey(key)) {
                    keyMap[key] = withId
                }
            } else {
                // This key is present in keyMap because the branch above handles every missing
                // key. The local content and note win; only favourite, userNote and tags are
                // merged.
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
        // This maps backup case ids to local case ids for the appointments step. Ids of 0 or below
        // are not recorded.
        val oldToNewCaseIdMap = HashMap<Long, Long>()
        val copiedAttachmentsDir = File(context.filesDir, "case_attachments").apply { mkdirs() }

        for (cIn in manifest.cases) {
            // A case is identified by four trimmed fields. A change to any of them in either copy
            // makes the two count as different cases.
            val matchIndex = existingCases.indexOfFirst { local ->
                local.title.trim() == cIn.title.trim() &&
                local.clientName.trim() == cIn.clientName.trim() &&
                local.caseNumber.trim() == cIn.caseNumber.trim() &&
                local.filingDate.trim() == cIn.filingDate.trim()
            }

            val localCaseId: Long
            if (matchIndex >= 0) {
                val local = existingCases[matchIndex]
                // Blank local fields are filled from the backup and the description is merged.
                // Title, client, case number, filing date and status are kept as they are.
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

            if (cIn.id > 0L) {
                oldToNewCaseIdMap[cIn.id] = localCaseId
            }

            // Merge Events
            val existingEvents = db.caseDao().getEventsListForCase(localCaseId).toMutableList()
            for (evIn in cIn.events) {
                // Events are considered duplicates when their trimmed date and description match.
                // New rows join the list so repeats within the backup are skipped.
                val hasEvent = existingEvents.any { it.date.trim() == evIn.date.trim() && it.description.trim() == evIn.description.trim() }
                if (!hasEvent) {
                    val incoming = CaseEvent(caseId = localCaseId, date = evIn.date, description = evIn.description)
                    val rowId = db.caseDao().insertEvent(incoming)
                    existingEvents.add(incoming.copy(id = rowId))
                }
            }

            // Merge Attachments
            val existingAttachments = db.caseDao().getAttachmentsListForCase(localCaseId).toMutableList()
            for (attIn in cIn.attachments) {
                // The file name prefix uses the local case id, so attachments from different cases
                // get separate prefixes.
                val attFile = copyStagedFileToPermanentDir(stagingDir, attIn.zipEntry, copiedAttachmentsDir, "case_${localCaseId}_att")
                // An attachment matches a local one by trimmed file name and type only; its path
                // is not compared.
                val matchedAtt = existingAttachments.firstOrNull { it.fileName.trim() == attIn.fileName.trim() && it.fileType.trim() == attIn.fileType.trim() }
                if (matchedAtt == null) {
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
                    // The local file is restored only when it is missing and a staged copy was
                    // extracted. An existing local file is never overwritten.
                    if (!localFile.exists()) {
                        if (attFile != null && attFile.exists()) {
                            try {
                                localFile.parentFile?.mkdirs()
                                attFile.copyTo(localFile, overwrite = true)
                            } catch (e: Exception) {
                                // Copy failed: point the stored attachment at the restored file instead
                                val fixedAtt = matchedAtt.copy(filePath = attFile.absolutePath)
                                db.caseDao().insertAttachment(fixedAtt)
                            }
                        }
                    }
                }
            }
        }

        // 5. Appointments (merged now that case IDs are updated)
        val existingAppointments = db.appointmentDao().getAllAppointmentsList().toMutableList()
        val copiedAudioDir = File(context.filesDir, "appointment_audio").apply { mkdirs() }
        for (aptIn in manifest.appointments) {
            val voiceFile = copyStagedFileToPermanentDir(stagingDir, aptIn.zipVoiceNoteEntry, copiedAudioDir, "app_voice")
            // An appointment is considered present when its trimmed title and exact start time
            // match a local one.
            val hasApt = existingAppointments.any { it.title.trim() == aptIn.title.trim() && it.startTime == aptIn.startTime }
            if (!hasApt) {
                // Map the backup's case id to the local case id when it was merged
                val matchingNewCaseId = aptIn.caseId?.let { originalId ->
                    oldToNewCaseIdMap[originalId] ?: originalId
                }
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
                // Reminders are scheduled only for appointments inserted here; matched ones are
                // left as they are.
                if (withId.reminderEnabled) {
                    NotificationHelper.scheduleAppointmentReminders(context, withId)
                }
            }
        }

        // 6. Chat Sessions
        val existingChats = db.chatDao().getAllSessionsList().toMutableList()
        val images = File(context.filesDir, "chat_images").apply { mkdirs() }
        for (chIn in manifest.chatSessions) {
            // A backup session with createdAt 0 matches any local session with the same trimmed
            // title.
            val matchChat = existingChats.find { it.title.trim() == chIn.title.trim() && (it.createdAt == chIn.createdAt || chIn.createdAt == 0L) }
            val localChat = if (matchChat != null) {
                matchChat
            } else {
                // A missing timestamp (0) is replaced by the current time rather than stored as 0.
                val inserted = ChatSession(title = chIn.title, createdAt = if (chIn.createdAt > 0L) chIn.createdAt else System.currentTimeMillis())
                val rowId = db.chatDao().insertSession(inserted)
                val withId = inserted.copy(id = rowId)
                existingChats.add(withId)
                withId
            }

            val existingMessages = db.chatDao().getMessagesListForSession(localChat.id).toMutableList()
            for (mIn in chIn.messages) {
                // The image is copied before the duplicate check, so it is copied even for a
                // message that is skipped.
                val copiedImg = copyStagedFileToPermanentDir(stagingDir, mIn.zipImageEntry, images, "chat_${localChat.id}_img")
                val exists = existingMessages.any {
                    // A message matches on role, trimmed text and exact createdAt.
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
        val scanDir = File(context.filesDir, "scanned_docs").apply { mkdirs() }
        for (sIn in manifest.scannedDocuments) {
            val copiedPdf = copyStagedFileToPermanentDir(stagingDir, sIn.zipPdfEntry, scanDir, "scan_pdf")
            val copiedThumb = copyStagedFileToPermanentDir(stagingDir, sIn.zipThumbnailEntry, scanDir, "scan_thumb")

            // A document matches on trimmed name and exact createdAt. Pages are inserted only for
            // new documents, so a matched document keeps its own pages.
            val matchDoc = dbDocs.find { it.documentName.trim() == sIn.documentName.trim() && it.createdAt == sIn.createdAt }
            if (matchDoc == null) {
                val inserted = ScannedDocumentEntity(
                    documentName = sIn.documentName,
                    pageCount = sIn.pageCount,
                    extractedText = sIn.fullExtractedText,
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
        if (personalizationBackup != null) {
            val profileManager = UserProfileManager(context)
            // Each profile field is filled only when it is blank locally and non-blank in the
            // backup; values already set are never overwritten.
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
            // Credentials are restored as one set, and only when no national code is stored
            // locally. The backup password and remember flag come with it.
            if (adliranCreds.nationalCode.isBlank() && personalizationBackup.adliranNationalCode.isNotBlank()) {
                adliranCreds.saveCredentials(
                    personalizationBackup.adliranNationalCode,
                    personalizationBackup.adliranPassword,
                    personalizationBackup.adliranRemember
                )
            }
        }

        // Every path that reaches this point returns true; an exception from a DAO call or a file
        // copy propagates to the caller instead of producing false.
        return true
    }

}
