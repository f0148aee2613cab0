/*
 * Writes a full backup zip to a temp file beside the internal backup, swaps it into place, mirrors
 * copies to the local and public Downloads locations, and saves the writer's summary in
 * preferences; an uncaught failure is logged and yields false.
 */
package com.example.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream

suspend fun createFullBackupTask(context: Context): Boolean {
    return try {
        val internalFile = FullBackupHelper.getInternalBackupFile(context)
        val tempFile = File(internalFile.parentFile, "Vakilino_Full_Backup.zip.tmp")
        if (tempFile.exists()) tempFile.delete()

        // A null summary returns false before the old internal backup is deleted, so a failed
        // write leaves that backup intact.
        val summary = FileOutputStream(tempFile).use { fos ->
            FullBackupHelper.writeBackupZipToStream(context, fos)
        } ?: return false

        if (internalFile.exists()) {
            internalFile.delete()
        }
        // If the rename fails, copying and then deleting the temp file still installs the backup.
        if (!tempFile.renameTo(internalFile)) {
            tempFile.copyTo(internalFile, overwrite = true)
            tempFile.delete()
        }
        try {
            val localDest = FullBackupHelper.getLocalBackupFile(context)
            if (localDest.absolutePath != internalFile.absolutePath) {
                internalFile.copyTo(localDest, overwrite = true)
            }
        } catch (e: Exception) {
            Log.w("FullBackupHelper", "Could not copy backup to externalFilesDir: ${e.message}")
        }
        FullBackupHelper.exportCopyToPublicDownloadsBestEffort(context, internalFile)

        context.getSharedPreferences("vakilino_backup_meta_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("last_backup_summary", summary)
            .apply()
        true
    } catch (e: Exception) {
        Log.e("FullBackupHelper", "Error creating full backup", e)
        false
    }
}
