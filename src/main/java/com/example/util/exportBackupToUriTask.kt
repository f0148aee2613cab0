/*
 * Rebuilds the full backup, then streams the backup file into the caller's content URI; a failed
 * build, missing file, unopenable stream or exception returns false.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.FileInputStream

suspend fun exportBackupToUriTask(context: Context, targetUri: Uri): Boolean {
    return try {
        val createdOk = FullBackupHelper.createFullBackup(context)
        if (!createdOk) return false
        // The file copied is whichever one the helper finds after the build.
        val src = FullBackupHelper.findExistingBackupFile(context) ?: return false
        val out = context.contentResolver.openOutputStream(targetUri) ?: return false
        out.use { os ->
            FileInputStream(src).use { fis -> fis.copyTo(os) }
        }
        true
    } catch (e: Exception) {
        Log.e("FullBackupHelper", "Error exporting backup to URI", e)
        false
    }
}
