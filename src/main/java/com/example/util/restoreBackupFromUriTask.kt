package com.example.util

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream

suspend fun restoreBackupFromUriTask(context: Context, sourceUri: Uri): Boolean {
    return try {
        // The incoming data overwrites the internal backup before restoring, so the previous copy
        // is gone even if the restore fails.
        val tmp = FullBackupHelper.getInternalBackupFile(context)
        val input = context.contentResolver.openInputStream(sourceUri) ?: return false
        input.use { ins ->
            FileOutputStream(tmp).use { fos -> ins.copyTo(fos) }
        }
        try {
            val localDest = FullBackupHelper.getLocalBackupFile(context)
            if (localDest.absolutePath != tmp.absolutePath) tmp.copyTo(localDest, overwrite = true)
        } catch (_: Exception) { }
        FileInputStream(tmp).use { fis ->
            FullBackupHelper.restoreBackupFromStream(context, fis)
        }
    } catch (e: Exception) {
        Log.e("FullBackupHelper", "Error restoring backup from URI", e)
        false
    }
}
