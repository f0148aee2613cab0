package com.example.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full backup of the application, written into a single archive "Vakilino_Full_Backup.zip".
 */
object FullBackupHelper {
    private const val TAG = "FullBackupHelper"
    private const val BACKUP_FILE_NAME = "Vakilino_Full_Backup.zip"
    private const val MANIFEST_ENTRY_NAME = "backup_manifest.json"

    private const val PREFS_BACKUP_META = "vakilino_backup_meta_prefs"
    private const val KEY_LAST_SUMMARY = "last_backup_summary"

    /**
     * Gets the internal backup file (getFilesDir/backups/Vakilino_Full_Backup.zip).
     */
    fun getInternalBackupFile(context: Context): File {
        val backupsDir = File(context.filesDir, "backups")
        if (!backupsDir.exists()) backupsDir.mkdirs()
        return File(backupsDir, BACKUP_FILE_NAME)
    }

    /**
     * Gets the local backup file (getExternalFilesDir/Vakilino_Full_Backup.zip or filesDir/Vakilino_Full_Backup.zip).
     */
    fun getLocalBackupFile(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, BACKUP_FILE_NAME)
    }

    private fun getPublicDownloadsBackupFile(): File? {
        // Any exception while resolving the Downloads directory yields null, so that location is
        // simply left out of the search.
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
        // Falls back to the local path even when no file exists there, so callers get a write
        // target rather than null.
        return findExistingBackupFile(context) ?: getLocalBackupFile(context)
    }

    private fun findExistingBackupFile(context: Context): File? {
        val candidates = mutableListOf<File>()
        
        // Collect every non-empty backup location; the most recently modified one wins
        val localFile = getLocalBackupFile(context)
        // Zero-length files are skipped, so an empty file at a location never counts as a backup.
        if (localFile.exists() && localFile.isFile && localFile.length() > 0) {
            candidates.add(localFile)
        }
        
        val internalFile = getInternalBackupFile(context)
        if (internalFile.exists() && internalFile.isFile && internalFile.length() > 0) {
            candidates.add(internalFile)
        }
        
        val downloadFile = getPublicDownloadsBackupFile()
        // The extra canRead check applies only here, because the shared Downloads file may exist
        // without being readable by this app.
        if (downloadFile != null && downloadFile.exists() && downloadFile.isFile && downloadFile.canRead() && downloadFile.length() > 0) {
            candidates.add(downloadFile)
        }

        // Returns null when no candidate exists. On equal timestamps the earliest added wins, so
        // local beats internal, and internal beats Downloads.
        return candidates.maxByOrNull { it.lastModified() }
    }

    internal fun hasZipBackupFile(context: Context): Boolean {
        return findExistingBackupFile(context) != null
    }

    fun hasBackupFile(context: Context): Boolean {
        // Unlike hasZipBackupFile, a legacy JSON backup also counts here.
        return findExistingBackupFile(context) != null || BackupHelper.hasLegacyJsonBackupFile(context)
    }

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
        val jDate = JalaliCalendarHelper.gregorianToJalali(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        // Locale.US keeps the digits ASCII regardless of the device locale.
        val timeStr = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
        
        // Integer division rounds down, with a floor of 1. A 500-byte file shows 1 KB, and
        // 1,536,000 bytes gives 1500 KB, shown as 1.5 MB.
        val sizeKb = (file.length() / 1024).coerceAtLeast(1)
        val sizeStr = if (sizeKb >= 1024) String.format(Locale.US, "%.1f مگابایت", sizeKb / 1024f) else "$sizeKb کیلوبایت"
        
        val dateStr = "${jDate.year}/${String.format(Locale.US, "%02d", jDate.month)}/${String.format(Locale.US, "%02d", jDate.day)}"
        
        val sharedPrefs = context.getSharedPreferences(PREFS_BACKUP_META, Context.MODE_PRIVATE)
        val lastSummary = sharedPrefs.getString(KEY_LAST_SUMMARY, null)
        
        // The stored summary is appended only when it is non-blank.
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
        return withContext(Dispatchers.IO) {
            createFullBackup2(context)
        }
    }

    /**
     * Exports the backup to an external URI on the IO dispatcher.
     */
    suspend fun exportBackupToUri(context: Context, targetUri: Uri): Boolean {
        return withContext(Dispatchers.IO) {
            exportBackupToUri2(context, targetUri)
        }
    }

    /**
     * Restores the full backup on the IO dispatcher.
     */
    suspend fun restoreFullBackup(context: Context): Boolean {
        return withContext(Dispatchers.IO) {
            restoreFullBackup2(context)
        }
    }

    /**
     * Alias for restoreBackupFromUri.
     */
    suspend fun restoreFullBackupFromUri(context: Context, sourceUri: Uri): Boolean {
        return restoreBackupFromUri(context, sourceUri)
    }

    /**
     * Restores the full backup from a selected external file URI on the IO dispatcher.
     */
    suspend fun restoreBackupFromUri(context: Context, sourceUri: Uri): Boolean {
        return withContext(Dispatchers.IO) {
            restoreBackupFromUri2(context, sourceUri)
        }
    }
}
