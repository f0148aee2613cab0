package com.example.util

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File

// This part of the object FullBackupHelper holds the merge of a legacy SQLite backup
// into the current data, the copy of staged files into permanent folders, the
// non-destructive directory copy, and the best-effort export to public Downloads.
// Members used here that are declared elsewhere in this object:
//   private fun getPublicDownloadsBackupFile(): File?
//   private suspend fun mergeManifestIntoDatabase(context: Context, manifest: FullBackupManifest, stagingDir: File): Boolean
//   private fun sanitizeFileName(raw: String): String
//   private fun sanitizeZipEntryPath(entryName: String): String?
//   private fun hasTable(db: SQLiteDatabase, tableName: String): Boolean
//   private fun Cursor.getStringOrDefault(col: String, s: String): String
//   private fun Cursor.getStringOrNull(col: String): String?
//   private fun Cursor.getLongOrDefault(col: String, l: Long): Long
object FullBackupHelper {
    private const val TAG = "FullBackupHelper"

    private const val BACKUP_FILE_NAME = "Vakilino_Full_Backup.zip"

    private const val BACKUP_MIME_TYPE = "application/zip"

    /**
     * Builds a version 1 manifest from an older SQLite backup and passes it to
     * mergeManifestIntoDatabase. Any exception gives false, but staged files already copied by
     * then stay in place.
     */
    private suspend fun mergeLegacySqliteBackup(context: Context, legacyDbFile: File, stagingDir: File): Boolean {
        return try {
            // Restore files first
            val filesStagingDir = File(stagingDir, "internal/files")
            // Existing files in filesDir are never replaced. Only names that are missing there get
            // copied.
            if (filesStagingDir.exists() && filesStagingDir.isDirectory) {
                copyDirectoryNonDestructive(filesStagingDir, context.filesDir)
            }

            // Extract data from legacy SQLite
            val db = SQLiteDatabase.openDatabase(legacyDbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            
            val cases = mutableListOf<BackupCaseItem>()
            val chatSessions = mutableListOf<BackupChatSessionItem>()
            
            // A table that is absent leaves its list empty instead of failing. A row with no id
            // column gets id 0.
            db.use { database ->
                // Cases
                if (hasTable(database, "cases")) {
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
                            val sessionId = cursor.getLongOrDefault("id", 0L)
                            val messages = mutableListOf<BackupChatMessageItem>()
                            
                            // The table check runs again for every session. When chat_messages is
                            // absent, each session is kept with no messages.
                            if (hasTable(database, "chat_messages")) {
                                // Messages are ordered by createdAt, so each session lists them
                                // oldest first.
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
            
            val manifest = FullBackupManifest(
                version = 1,
                cases = cases,
                chatSessions = chatSessions
            )
            
            mergeManifestIntoDatabase(context, manifest, stagingDir)
        } catch (e: Exception) {
            Log.e(TAG, "Error merging legacy SQLite backup", e)
            false
        }
    }

    /**
     * Returns null for a blank path, a path the sanitizer rejects, or a source that is not a
     * regular file. Otherwise it returns the permanent file, whether it was copied now or already
     * there.
     */
    private fun copyStagedFileToPermanentDir(
        stagingDir: File,
        zipEntryPath: String?,
        targetDir: File,
        fallbackPrefix: String
    ): File? {
        if (zipEntryPath.isNullOrBlank()) return null
        val sanitized = sanitizeZipEntryPath(zipEntryPath) ?: return null
        val source = File(stagingDir, sanitized)
        if (!source.exists() || !source.isFile) return null
        
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        
        var baseName = source.name
        if (baseName.isBlank()) {
            baseName = "${fallbackPrefix}_${System.currentTimeMillis()}"
        }
        val sanitizedBaseName = sanitizeFileName(baseName)
        val targetFile = File(targetDir, sanitizedBaseName)
        
        // Handle duplicates if file exists and its size differs
        val finalTarget = if (targetFile.exists() && targetFile.length() != source.length()) {
            // A same-named target of a different size is kept. The copy goes beside it under a
            // millisecond prefix, e.g. "a.pdf" becomes "<millis>_a.pdf".
            File(targetDir, "${System.currentTimeMillis()}_$sanitizedBaseName")
        } else {
            targetFile
        }
        
        try {
            // An existing target is returned without copying. A same-size file is taken as the
            // same content.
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
     * Merges recursively and never overwrites. A file that fails to copy is skipped silently, and
     * an unreadable directory (null listing) adds nothing.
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
     * Never throws, so a failed public copy cannot fail the backup that called it.
     */
    private fun exportCopyToPublicDownloadsBestEffort(context: Context, sourceZipFile: File) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                
                try {
                    val deleteSelection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
                    val deleteArgs = arrayOf(BACKUP_FILE_NAME)
                    // Removes an earlier entry with the same display name so the new insert can
                    // keep BACKUP_FILE_NAME. A failed delete is ignored.
                    resolver.delete(collection, deleteSelection, deleteArgs)
                } catch (e: Exception) {}

                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, BACKUP_FILE_NAME)
                    put(MediaStore.MediaColumns.MIME_TYPE, BACKUP_MIME_TYPE)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }

                val uri = resolver.insert(collection, values)
                uri?.let { itemUri ->
                    resolver.openOutputStream(itemUri)?.use { output ->
                        java.io.FileInputStream(sourceZipFile).use { input ->
                            input.copyTo(output)
                        }
                    }
                    // Once insert yields a URI the method returns here, even if no output stream
                    // opened. The legacy path below runs only before Q or when insert gives no
                    // URI.
                    return
                }
            }

            // Fallback for pre-Q or when the MediaStore insert returns no URI
            val legacyFile = getPublicDownloadsBackupFile()
            if (legacyFile != null) {
                legacyFile.parentFile?.mkdirs()
                // Overwrites any earlier backup at the legacy public path.
                sourceZipFile.copyTo(legacyFile, overwrite = true)
            }
        } catch (_: Exception) {
            // Best-effort only.
        }
    }

}
