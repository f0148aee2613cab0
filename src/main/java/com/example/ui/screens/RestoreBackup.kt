/*
 * Restores a picked backup file, setting a busy flag during the restore call, then on success
 * reloads the backup summary on the IO dispatcher into the caller's Compose state before showing a
 * toast; failure shows only an error toast.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.util.FullBackupHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreBackup(
    context: Context,
    uri: Uri,
    isBackupBusy: MutableState<Boolean>,
    backupDetails: MutableState<String>,
    hasBackup: MutableState<Boolean>
) {
    isBackupBusy.value = true
    Toast.makeText(context, "در حال بازیابی و ادغام اطلاعات بدون حذف اطلاعات فعلی...", Toast.LENGTH_SHORT).show()
    val success = FullBackupHelper.restoreFullBackupFromUri(context, uri)
    // Cleared before the success check so both outcomes end the busy state.
    isBackupBusy.value = false
    if (success) {
        val result = withContext(Dispatchers.IO) {
            loadPickedBackupDetails(context)
        }
        // The result is destructured into the details text and a flag for whether a backup exists.
        val (details, exists) = result
        backupDetails.value = details
        hasBackup.value = exists
        Toast.makeText(
            context,
            "اطلاعات پشتیبان با موفقیت و بدون حذف اطلاعات فعلی بازیابی شد!",
            Toast.LENGTH_LONG
        ).show()
    } else {
        Toast.makeText(context, "خطا در بازیابی فایل پشتیبان انتخاب‌شده", Toast.LENGTH_SHORT).show()
    }
}
