/*
 * Restores from the local backup file, or opens a document picker when none exists. The busy flag
 * is set around the restore. The backupDetails and hasBackup states are refreshed only after a
 * successful restore, so a failure leaves them unchanged.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.util.FullBackupHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreBackupFlow(
    context: Context,
    restoreFilePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    isBackupBusy: MutableState<Boolean>,
    backupDetails: MutableState<String>,
    hasBackup: MutableState<Boolean>
) {
    // Without a local backup file, let the user pick one to restore from
    if (!withContext(Dispatchers.IO) { backupExistsNow(context) }) {
        // If no activity can handle the picker, launch throws and a toast is shown instead. Either
        // way the function returns, because the picked file's Uri arrives later through the
        // launcher's callback.
        try {
            restoreFilePickerLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
        } catch (_: Exception) {
            Toast.makeText(context, "ابتدا یک فایل پشتیبان ایجاد کنید", Toast.LENGTH_SHORT).show()
        }
        return
    }
    isBackupBusy.value = true
    Toast.makeText(context, "در حال بازیابی اطلاعات بدون حذف اطلاعات فعلی...", Toast.LENGTH_SHORT).show()
    val success = FullBackupHelper.restoreFullBackup(context)
    // The flag is cleared before the result check, so it drops on both success and failure.
    isBackupBusy.value = false
    if (success) {
        val details = withContext(Dispatchers.IO) { loadBackupDetails(context) }
        backupDetails.value = details.first
        hasBackup.value = details.second
        Toast.makeText(context, "اطلاعات با موفقیت بازیابی و به داده‌های فعلی اضافه شد!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "خطا در بازیابی اطلاعات", Toast.LENGTH_SHORT).show()
    }
}
