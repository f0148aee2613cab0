/*
 * Restores from the existing backup zip when present, otherwise imports a legacy JSON backup; with
 * neither, or on an exception, it returns false.
 */
package com.example.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream

suspend fun restoreFullBackupTask(context: Context): Boolean {
    return try {
        val file: File? = FullBackupHelper.findExistingBackupFile(context)
        // A zero-length backup file counts as absent, so it falls through to the legacy check.
        if (file != null && file.exists() && file.length() > 0) {
            FileInputStream(file).use { fis ->
                FullBackupHelper.restoreBackupFromStream(context, fis)
            }
        } else if (BackupHelper.hasLegacyJsonBackupFile(context)) {
            BackupHelper.importLegacyJsonFromFile(context)
        } else false
    } catch (e: Exception) {
        Log.e("FullBackupHelper", "Error restoring full backup", e)
        false
    }
}
