/*
 * Creates a full backup while the busy flag is held. On success it re-reads the backup details on
 * the IO dispatcher into the shared UI states; on failure it only shows an error toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.util.FullBackupHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runFullBackup(
    context: Context,
    isBackupBusy: MutableState<Boolean>,
    backupDetails: MutableState<String>,
    hasBackup: MutableState<Boolean>
) {
    isBackupBusy.value = true
    Toast.makeText(context, "در حال ایجاد فایل پشتیبان کامل...", Toast.LENGTH_SHORT).show()
    val success = FullBackupHelper.createFullBackup(context)
    isBackupBusy.value = false
    if (success) {
        // Details are reloaded after creation, so the UI reflects the newly written file instead
        // of the earlier state.
        val details = withContext(Dispatchers.IO) { loadBackupDetails(context) }
        backupDetails.value = details.first
        hasBackup.value = details.second
        Toast.makeText(context, "پشتیبان‌گیری از تمامی اطلاعات با موفقیت انجام شد!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "خطا در انجام پشتیبان‌گیری", Toast.LENGTH_SHORT).show()
    }
}
