package com.example.util

import android.util.Log
import org.json.JSONObject

object FullBackupHelper {

    private const val TAG = "FullBackupHelper"
    /**
     * This is the version assumed when a manifest has no "version" key. The parser does not reject
     * manifests that carry another number.
     */
    private const val BACKUP_VERSION = 2

    // ── Internal helpers ─────────────────────────────────────────────────────

    private fun deserializeManifestFromJson(json: String): FullBackupManifest? {
        // Parsing is all-or-nothing. Any exception, such as an array entry that is not a JSON
        // object (getJSONObject throws), discards the whole manifest and returns null rather than
        // the items read so far. Missing fields fall back to defaults instead of failing.
        return try {
            val root = JSONObject(json)

            val books = mutableListOf<BackupBookItem>()
            // A missing or non-array "books" value leaves the list empty. The same holds for every
            // top-level collection below.
            val booksArray = root.optJSONArray("books")
            booksArray?.let { arr ->
                for (i in 0 until arr.length()) {
                    val b = arr.getJSONObject(i)
                    val pages = mutableListOf<BackupBookPageItem>()
                    // An absent "pages" array gives a book with an empty page list. Pages are kept
                    // in array order, not sorted by pageNumber.
                    b.optJSONArray("pages")?.let { pArr ->
                        for (j in 0 until pArr.length()) {
                            val p = pArr.getJSONObject(j)
                            pages.add(BackupBookPageItem(p.optInt("pageNumber", 0), p.optString("content", "")))
                        }
                    }
                    // A missing "id" becomes 0L, so several books from an incomplete manifest can
                    // share id 0.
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
                    // The JSON key is "courtBranch" while the field is branch. Writers must use
                    // that key, or the branch restores as "".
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
                            branch = c.optString("courtBranch", ""),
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
                    // reminderEnabled defaults to true, unlike the other flags, so entries without
                    // the key restore with reminders on. caseId is checked with has/isNull because
                    // optLong would turn a missing or JSON-null value into 0. That would make "no
                    // linked case" look like a link to case 0.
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
                            // A message with no "role" is restored as "user".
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
                            // confidence is read as a double and narrowed to Float. For example,
                            // 0.87654321 becomes about 0.8765432.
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

            // This stays null when the key is absent, so restore code can tell "nothing saved"
            // apart from a saved object with empty fields.
            var personalization: BackupPersonalizationItem? = null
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

            // createdAt falls back to 0L when the key is missing.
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
            // The exception is logged, not rethrown. Callers only see null and cannot tell
            // malformed JSON apart from a single bad entry.
            Log.e(TAG, "Error deserializing backup manifest", e)
            null
        }
    }

}
