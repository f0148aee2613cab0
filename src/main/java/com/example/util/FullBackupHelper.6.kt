package com.example.util

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers for writing a full backup manifest as JSON and for merging restored rows into existing
 * data without discarding either side.
 */
class FullBackupHelper {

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

        // A relative name such as "books/a.pdf" resolves against the app's private files
        // directory.
        val filesDirFile = File(context.filesDir, trimmed)
        if (filesDirFile.exists() && filesDirFile.isFile) return filesDirFile

        return null
    }

    private fun sanitizeFileName(raw: String): String {
        // Anything other than ASCII letters, digits, '.', '_', '-' and U+0600–U+06FF (Arabic
        // script) becomes '_'. For example, "My Doc(1).pdf" becomes "My_Doc_1_.pdf".
        val replaced = raw.replace(Regex("[^a-zA-Z0-9._\\u0600-\\u06FF-]"), "_")
        // Keeps the last 120 characters so the extension survives on long names.
        return replaced.takeLast(120)
    }

    private fun sanitizeZipEntryPath(entryName: String): String? {
        // Backslashes become '/' before the ".." check, so "..\x" is caught too. Leading slashes
        // are stripped, so every accepted entry is relative.
        val normalized = entryName.replace('\\', '/').trimStart('/')
        // Any name containing "..", even "a..b.txt", is rejected and returns null.
        if (normalized.isBlank() || normalized.contains("..")) return null
        return normalized
    }

    private fun lawSignature(lawTitle: String, articleNumber: String, content: String): String {
        // Only surrounding whitespace is ignored, so rows differing just in padding give the same
        // signature.
        return "${lawTitle.trim()}|${articleNumber.trim()}|${content.trim()}"
    }

    /**
     * Neither side's text is lost. If one side already contains the other, the longer one is kept,
     * so repeating a merge appends nothing new.
     */
    private fun mergeNonDestructiveText(existing: String, incoming: String): String {
        val a = existing.trim()
        val b = incoming.trim()
        // Returns the untrimmed original when incoming adds nothing.
        if (b.isEmpty()) return existing
        if (a.isEmpty()) return b
        if (a.contains(b)) return existing
        if (b.contains(a)) return b
        // For example, "foo" and "bar" give "foo\n---\nbar".
        return "$a\n---\n$b"
    }

    private fun mergeCsvTags(existing: String, incoming: String): String {
        // The blank-side shortcuts return the other string as is, without trimming or
        // deduplicating it.
        if (incoming.isBlank()) return existing
        if (existing.isBlank()) return incoming
        // A mutable set from toMutableSet keeps first-seen order and drops duplicates. For
        // example, "a, b" merged with "b,c" gives "a,b,c".
        val tagsA = existing.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toMutableSet()
        val tagsB = incoming.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        tagsA.addAll(tagsB)
        return tagsA.joinToString(",")
    }

    private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean {
        // Any query failure is reported as the table being absent. The cursor is closed by use.
        return try {
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                arrayOf(tableName)
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            false
        }
    }

    private fun Cursor.getStringOrDefault(col: String, fallback: String): String {
        // getColumnIndex returns -1 when the column is absent, so rows from schemas lacking the
        // column read as the fallback.
        val idx = getColumnIndex(col)
        return if (idx < 0 || isNull(idx)) fallback else getString(idx) ?: fallback
    }

    private fun Cursor.getStringOrNull(col: String): String? {
        val idx = getColumnIndex(col)
        return if (idx < 0 || isNull(idx)) null else getString(idx)
    }

    private fun Cursor.getLongOrDefault(col: String, fallback: Long): Long {
        val idx = getColumnIndex(col)
        return if (idx < 0 || isNull(idx)) fallback else getLong(idx)
    }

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
            // JSONObject.put with a null value removes the key. Writing JSONObject.NULL keeps the
            // key present as an explicit null, which optNullableString reads back as null.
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
            // Written alongside the string articleNumber. Both are stored, and neither is derived
            // from the other here.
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
                // The zip* fields name the entry inside the backup archive that holds the file.
                // The path fields record where the file lived on the device.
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
            pObj.put("zipProfilePhotoEntry", pers.zipProfilePhotoEntry ?: JSONObject.NULL)
            root.put("personalization", pObj)
        }

        // Pretty-printed with a two-space indent.
        return root.toString(2)
    }

    // Missing keys, JSON nulls, empty strings and the literal "null" all read as null.
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val s = optString(key, "")
        if (s.isEmpty() || s == "null") return null
        return s
    }

}
