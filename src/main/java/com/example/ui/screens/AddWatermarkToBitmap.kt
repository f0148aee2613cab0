package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.example.R

/**
 * Returns a copy of bitmap with the app's watermark drawn faintly in the bottom-left corner, a
 * fifth of the page width wide. Without the drawable the copy is returned unmarked.
 */
fun addWatermarkToBitmap(context: Context, bitmap: Bitmap): Bitmap {
    val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_watermark) ?: return output
    val width = output.width / 5f
    val height = width * logo.height / logo.width.coerceAtLeast(1)
    val margin = output.width / 40f
    val dst = RectF(margin, output.height - margin - height, margin + width, output.height - margin)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 56 }
    Canvas(output).drawBitmap(logo, null, dst, paint)
    logo.recycle()
    return output
}
