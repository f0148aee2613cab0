package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.model.ScannedDocumentPage
import com.example.util.DocumentEdgeDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Detects the paper edges of one page and sets its crop corners, falling back to a fixed margin.
internal suspend fun autoCropPage(
    page: ScannedDocumentPage,
    cropNoticeState: MutableState<String>
) {
    // Edge detection runs on the Default dispatcher so the bitmap work stays off the caller's
    // thread.
    val detection = withContext(Dispatchers.Default) {
        DocumentEdgeDetector.detectDocumentCorners(page.originalBitmap)
    }
    if (detection.isPaperDetected) {
        page.topLeft = detection.topLeft
        page.topRight = detection.topRight
        page.bottomLeft = detection.bottomLeft
        page.bottomRight = detection.bottomRight
        // isCropApplied is set in both branches, so every page ends up cropped.
        page.isCropApplied = true
        page.isAutoEdgeDetected = true
        page.edgeConfidence = detection.confidence
        cropNoticeState.value = "لبه\u200cهای کاغذ تشخیص داده شد و برش خودکار تنظیم گردید"
    } else {
        // Fallback corners sit 0.05 in from 0 and 1 on both axes. isAutoEdgeDetected and
        // edgeConfidence keep their previous values here.
        page.topLeft = Offset(0.05f, 0.05f)
        page.topRight = Offset(0.95f, 0.05f)
        page.bottomLeft = Offset(0.05f, 0.95f)
        page.bottomRight = Offset(0.95f, 0.95f)
        page.isCropApplied = true
        cropNoticeState.value = "حاشیه استاندارد کاغذ تنظیم شد؛ در صورت نیاز گوشه\u200cها را جابجا کنید"
    }
}
