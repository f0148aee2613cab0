// Stand-in for TessBaseAPI of tesseract4android (cz.adaptech.tesseract4android), which is not served here: it hands
// on to Tess4J's TessAPI (JNA) over the system's libtesseract (Debian libtesseract5), with only the members OcrHelper calls.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.TessAPI

class TessBaseAPI {
    object PageSegMode {
        const val PSM_AUTO = 3
    }

    private var handle: ITessAPI.TessBaseAPI? = null

    var pageSegMode: Int = PageSegMode.PSM_AUTO
        set(value) {
            field = value
            handle?.let { api.TessBaseAPISetPageSegMode(it, value) }
        }

    /** dataPath is the directory holding tessdata/, as in tesseract4android. */
    fun init(dataPath: String, language: String): Boolean {
        val tessdata = File(dataPath, "tessdata")
        if (!File(tessdata, "$language.traineddata").isFile) return false
        recycle()
        val h = api.TessBaseAPICreate()
        if (api.TessBaseAPIInit3(h, tessdata.absolutePath, language) != 0) {
            api.TessBaseAPIDelete(h)
            return false
        }
        api.TessBaseAPISetPageSegMode(h, pageSegMode)
        handle = h
        return true
    }

    fun setImage(bitmap: Bitmap) {
        val h = checkNotNull(handle) { "TessBaseAPI not initialized" }
        val w = bitmap.width
        val ht = bitmap.height
        val pixels = IntArray(w * ht)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, ht)
        val buf = ByteBuffer.allocateDirect(w * ht * 4)
        for (c in pixels) {
            buf.put((c shr 16).toByte()).put((c shr 8).toByte()).put(c.toByte()).put((c ushr 24).toByte())
        }
        buf.flip()
        api.TessBaseAPISetImage(h, buf, w, ht, 4, w * 4)
    }

    val utf8Text: String?
        get() {
            val h = handle ?: return null
            val p = api.TessBaseAPIGetUTF8Text(h) ?: return null
            return try {
                p.getString(0, "UTF-8")
            } finally {
                api.TessDeleteText(p)
            }
        }

    fun meanConfidence(): Int = handle?.let { api.TessBaseAPIMeanTextConf(it) } ?: 0

    fun recycle() {
        handle?.let { api.TessBaseAPIDelete(it) }
        handle = null
    }

    private companion object {
        /** Tess4J loads the system's libtesseract (JNA) on first use. */
        val api: TessAPI by lazy { TessAPI.INSTANCE }
    }
}
