/*
 * Decodes a gallery image on the IO dispatcher, detects paper corners on the Default dispatcher,
 * then appends a new page to editingPages and marks the editing session active. Corner detection
 * sets the page's starting crop corners and decides whether the crop is applied at once. A short
 * toast reports which case happened. Any exception along the way shows an error toast instead, and
 * no page is added.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

import com.example.model.ScannedDocumentPage
import com.example.model.ScannerFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importGalleryPage(
    editingPages: SnapshotStateList<ScannedDocumentPage>,
    context: Context,
    uri: Uri,
    isAutoCropEnabled: MutableState<Boolean>,
    cameraFilter: MutableState<ScannerFilter>,
    isEditingSessionActive: MutableState<Boolean>
) {
    try {
        // A null decode result returns early with no page, no session change and no toast.
        val decodedBitmap = withContext(Dispatchers.IO) {
            decodeGalleryBitmap(context, uri)
        } ?: return

        val autoCrop = withContext(Dispatchers.Default) {
            detectGalleryCorners(decodedBitmap)
        }
        // The cropped view opens only when auto-crop is on and paper was found, while
        // isAutoEdgeDetected records detection alone.
        val applyAutoCrop = isAutoCropEnabled.value && autoCrop.isPaperDetected
        editingPages.add(
            ScannedDocumentPage(
                originalBitmap = decodedBitmap,
                filter = cameraFilter.value,
                topLeft = if (autoCrop.isPaperDetected) autoCrop.topLeft else Offset(0.04f, 0.04f),
                topRight = if (autoCrop.isPaperDetected) autoCrop.topRight else Offset(0.96f, 0.04f),
                bottomLeft = if (autoCrop.isPaperDetected) autoCrop.bottomLeft else Offset(0.04f, 0.96f),
                bottomRight = if (autoCrop.isPaperDetected) autoCrop.bottomRight else Offset(0.96f, 0.96f),
                isCropApplied = applyAutoCrop,
                isAutoEdgeDetected = autoCrop.isPaperDetected,
                edgeConfidence = autoCrop.confidence
            )
        )
        // Reached only after decoding succeeded and the page was added.
        isEditingSessionActive.value = true
        val message = if (applyAutoCrop) {
            "لبه‌های کاغذ تشخیص داده شد و برش خودکار اعمال گردید"
        } else {
            "سند با موفقیت از گالری افزوده شد"
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "خطا در بارگذاری عکس از گالری", Toast.LENGTH_SHORT).show()
    }
}
