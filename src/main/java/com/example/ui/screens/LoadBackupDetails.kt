/*
 * Reads the backup file's description string and whether a backup file exists, returned as a
 * details-to-exists pair.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.FullBackupHelper

suspend fun loadBackupDetails(context: Context): Pair<String, Boolean> {
    val details = FullBackupHelper.getBackupFileDetails(context)
    val exists = FullBackupHelper.hasBackupFile(context)
    return details to exists
}
