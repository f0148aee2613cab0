/*
 * Turns a fresh camera capture into a new page on the shared editing list, using the detected
 * corners when paper is found and the current camera filter. The capture mode then decides whether
 * the editor opens at once or capturing goes on.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import com.example.model.ScannedDocumentPage
import com.example.model.ScannerFilter
import com.example.util.DocumentQuadCorners

suspend fun addCapturedPage(
    bitmap: Bitmap,
    editingPages: SnapshotStateList<ScannedDocumentPage>,
    context: Context,
    isAutoCropEnabled: MutableState<Boolean>,
    cameraFilter: MutableState<ScannerFilter>,
    captureMode: MutableState<ScannerCaptureMode>,
    isEditingSessionActive: MutableState<Boolean>
): Unit {
    // Suspends while detection runs on Dispatchers.Default, so calling this from a UI coroutine
    // does not block it.
    val corners: DocumentQuadCorners = detectCapturedCorners(bitmap)
    // Auto-crop needs both the toggle and a detected outline: with the toggle on but no paper
    // found, the page keeps its crop off.
    val allowAutoCrop: Boolean = isAutoCropEnabled.value && corners.isPaperDetected
    // Without a detected paper outline, use a slightly inset full-frame quad
    val newPage = ScannedDocumentPage(
        originalBitmap = bitmap,
        filter = cameraFilter.value,
        topLeft = if (corners.isPaperDetected) corners.topLeft else Offset(0.04f, 0.04f),
        topRight = if (corners.isPaperDetected) corners.topRight else Offset(0.96f, 0.04f),
        bottomLeft = if (corners.isPaperDetected) corners.bottomLeft else Offset(0.04f, 0.96f),
        bottomRight = if (corners.isPaperDetected) corners.bottomRight else Offset(0.96f, 0.96f),
        isCropApplied = allowAutoCrop,
        isAutoEdgeDetected = corners.isPaperDetected,
        edgeConfidence = corners.confidence
    )
    editingPages.add(newPage)
    if (captureMode.value == ScannerCaptureMode.SINGLE) {
        isEditingSessionActive.value = true
    } else {
        val autoCropSuffix: String = if (allowAutoCrop) " (برش خودکار لبه‌ها انجام شد)" else ""
        // The size is read after the add, so the first page of a batch reports 1.
        android.widget.Toast.makeText(context, "برگه ${editingPages.size} اضافه شد$autoCropSuffix", android.widget.Toast.LENGTH_SHORT).show()
    }
}
