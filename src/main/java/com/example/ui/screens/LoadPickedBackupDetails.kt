/*
 * Performs the same lookup as loadBackupDetails: the backup file's details paired with its
 * existence flag, both from FullBackupHelper.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.FullBackupHelper

suspend fun loadPickedBackupDetails(context: Context): Pair<String, Boolean> {
    val details = FullBackupHelper.getBackupFileDetails(context)
    val exists = FullBackupHelper.hasBackupFile(context)
    return details to exists
}
