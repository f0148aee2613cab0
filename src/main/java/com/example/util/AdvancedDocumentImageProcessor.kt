/*
 * Turns a page image into a pure black-and-white bitmap in three steps: per-pixel luma, a
 * histogram-based contrast stretch, then a threshold chosen by Otsu's method on the stretched
 * histogram.
 */
package com.example.util

import android.graphics.Bitmap

object AdvancedDocumentImageProcessor {

    /**
     * Greyscale, contrast stretch between the 1st and 99th percentile, then an Otsu threshold:
     * black text on white for Tesseract. The input bitmap is left unchanged.
     */
    fun preprocessForOcr(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val histogram = IntArray(256)
        for (i in pixels.indices) {
            val c = pixels[i]
            // The weights 77, 150 and 29 sum to 256, so shr 8 divides by 256; pure white gives
            // 255*256 shr 8 = 255. From here on the pixel array holds grey levels, not colours.
            val y = (((c shr 16) and 0xFF) * 77 + ((c shr 8) and 0xFF) * 150 + (c and 0xFF) * 29) shr 8
            pixels[i] = y
            histogram[y]++
        }
        // percentile returns the first level whose running count passes the rank; for 10,000
        // pixels the ranks are 100 and 9,899.
        val low = percentile(histogram, pixels.size / 100)
        val high = percentile(histogram, pixels.size - pixels.size / 100 - 1)
        // At least 1, so an image with a single grey level does not divide by zero.
        val range = (high - low).coerceAtLeast(1)
        // Lookup table; for example, with low 20 and high 220 (range 200), level 120 maps to
        // 100*255/200 = 127, and levels outside the range clip to 0 or 255.
        val stretched = IntArray(256) { ((it - low) * 255 / range).coerceIn(0, 255) }
        val stretchedHistogram = IntArray(256)
        for (v in 0 until 256) stretchedHistogram[stretched[v]] += histogram[v]
        val threshold = otsu(stretchedHistogram, pixels.size)
        for (i in pixels.indices) {
            pixels[i] = if (stretched[pixels[i]] > threshold) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /** The grey level below which `rank` pixels lie. */
    private fun percentile(histogram: IntArray, rank: Int): Int {
        var seen = 0
        for (v in 0 until 256) {
            seen += histogram[v]
            if (seen > rank) return v
        }
        return 255
    }

    private fun otsu(histogram: IntArray, total: Int): Int {
        var sum = 0.0
        for (i in 0 until 256) sum += i.toDouble() * histogram[i]
        var sumB = 0.0
        var wB = 0
        var best = 0.0
        var threshold = 127
        for (i in 0 until 256) {
            wB += histogram[i]
            // Empty low levels are skipped. The loop stops once nothing is left above the split,
            // and 127 stays when no split gives positive variance.
            if (wB == 0) continue
            val wF = total - wB
            if (wF == 0) break
            sumB += i.toDouble() * histogram[i]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            // wB*wF*(mB-mF)^2 is the between-class variance times a constant total squared, so
            // maximising it picks the same split.
            val between = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (between > best) {
                best = between
                threshold = i
            }
        }
        return threshold
    }
}
