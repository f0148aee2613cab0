package com.example.ui.screens

import android.content.Context
import com.example.util.FullBackupHelper

/**
 * Returns the backup details paired with the existence flag, without switching off the caller's
 * dispatcher.
 */
suspend fun readBackupStatus(context: Context): Pair<String, Boolean> {
    return FullBackupHelper.getBackupFileDetails(context) to FullBackupHelper.hasBackupFile(context)
}
