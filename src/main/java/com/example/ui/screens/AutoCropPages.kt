package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.model.ScannedDocumentPage
import com.example.util.DocumentEdgeDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs edge detection on every page and applies the detected corners where paper was found.
internal suspend fun autoCropPages(
    pages: List<ScannedDocumentPage>,
    cropNoticeState: MutableState<String>
) {
    var detectedCount = 0
    // Pages run one after another. A page without detected paper keeps its existing corners and
    // flags.
    pages.forEach { page ->
        val detection = withContext(Dispatchers.Default) {
            DocumentEdgeDetector.detectDocumentCorners(page.originalBitmap)
        }
        if (detection.isPaperDetected) {
            detectedCount++
            page.topLeft = detection.topLeft
            page.topRight = detection.topRight
            page.bottomLeft = detection.bottomLeft
            page.bottomRight = detection.bottomRight
            page.isCropApplied = true
            page.isAutoEdgeDetected = true
            page.edgeConfidence = detection.confidence
        }
    }
    // The notice reports the number of pages where paper was detected, which may be 0.
    cropNoticeState.value = "برش خودکار برای ${detectedCount} صفحه اعمال شد"
}
