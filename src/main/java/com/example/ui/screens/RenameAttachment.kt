/*
 * Renames an attachment in storage, then updates every preview state that shows the same
 * attachment so open viewers show the new name, clears the rename target and shows a toast. The
 * database write runs before the UI state changes. A null DAO skips the write, but the states
 * still change.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.CaseAttachment
import com.example.data.CaseDao

suspend fun renameAttachment(
    caseDao: CaseDao?,
    targetAttachment: CaseAttachment,
    newName: String,
    context: Context,
    previewImageAttachment: MutableState<CaseAttachment?>,
    previewVideoAttachment: MutableState<CaseAttachment?>,
    previewPdfAttachment: MutableState<CaseAttachment?>,
    previewWordAttachment: MutableState<CaseAttachment?>,
    attachmentToRename: MutableState<CaseAttachment?>
) {
    caseDao?.updateAttachmentName(targetAttachment.id, newName)
    
    // Refresh local values if open
    if (previewImageAttachment.value?.id == targetAttachment.id) {
        // The stored value is a copy of the target rather than of the current preview value, so
        // its other fields come from the target.
        previewImageAttachment.value = targetAttachment.copy(fileName = newName)
    }
    if (previewVideoAttachment.value?.id == targetAttachment.id) {
        previewVideoAttachment.value = targetAttachment.copy(fileName = newName)
    }
    if (previewPdfAttachment.value?.id == targetAttachment.id) {
        previewPdfAttachment.value = targetAttachment.copy(fileName = newName)
    }
    if (previewWordAttachment.value?.id == targetAttachment.id) {
        previewWordAttachment.value = targetAttachment.copy(fileName = newName)
    }
    attachmentToRename.value = null
    Toast.makeText(context, "نام با موفقیت تغییر یافت", Toast.LENGTH_SHORT).show()
}
