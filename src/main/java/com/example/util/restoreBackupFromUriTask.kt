package com.example.util

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

suspend fun restoreBackupFromUriTask(context: Context, sourceUri: Uri): Boolean {
    return try {
        // The picked file is restored from a staging copy first; only a file that restores becomes
        // the internal backup, so a file that is not a backup leaves the user's own backup as it was.
        val tmp = File(context.cacheDir, "picked_backup.zip")
        val input = context.contentResolver.openInputStream(sourceUri) ?: return false
        input.use { ins ->
            FileOutputStream(tmp).use { fos -> ins.copyTo(fos) }
        }
        val restored = FileInputStream(tmp).use { fis ->
            FullBackupHelper.restoreBackupFromStream(context, fis)
        }
        if (restored) {
            val internalFile = FullBackupHelper.getInternalBackupFile(context)
            tmp.copyTo(internalFile, overwrite = true)
            try {
                val localDest = FullBackupHelper.getLocalBackupFile(context)
                if (localDest.absolutePath != internalFile.absolutePath) tmp.copyTo(localDest, overwrite = true)
            } catch (_: Exception) { }
        }
        tmp.delete()
        restored
    } catch (e: Exception) {
        Log.e("FullBackupHelper", "Error restoring backup from URI", e)
        false
    }
}
