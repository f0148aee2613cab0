package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * A blank A4-proportioned white page (1240×1754, A4 at 150 dpi) that carries only its page
 * number at the bottom; used when a captured photo cannot be decoded.
 */
fun createMockLegalDocumentBitmap(pageNo: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY
        textSize = 36f
        textAlign = Paint.Align.CENTER
    }
    canvas.drawText("صفحه $pageNo", bitmap.width / 2f, bitmap.height - 60f, paint)
    return bitmap
}
