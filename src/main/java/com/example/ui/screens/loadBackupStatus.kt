/*
 * Reads the backup file's details and whether it exists, then publishes both into Compose state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.FullBackupHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadBackupStatus(
    isPreview: Boolean,
    context: Context,
    backupDetails: MutableState<String>,
    hasBackup: MutableState<Boolean>
) {
    // In preview mode no files are read and both states keep their current values.
    if (isPreview) return

    // Both reads run on the IO dispatcher, and the state writes happen after returning to the
    // caller's context.
    val (details, exists) = withContext(Dispatchers.IO) {
        FullBackupHelper.getBackupFileDetails(context) to FullBackupHelper.hasBackupFile(context)
    }
    backupDetails.value = details
    hasBackup.value = exists
}
