/*
 * Reports whether a backup file is currently present, as FullBackupHelper sees it.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.FullBackupHelper

suspend fun backupExistsNow(context: Context): Boolean {
    return FullBackupHelper.hasBackupFile(context)
}
