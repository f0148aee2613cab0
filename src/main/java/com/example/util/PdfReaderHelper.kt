package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.text.Charsets

/**
 * PdfReaderHelper - Safely extracts and renders PDF book pages concurrently.
 * Features:
 * 1. Thread-Safe Synchronized Asset Extraction - prevents simultaneous multi-thread file copying race conditions/corruption.
 * 2. Atomic I/O Extraction - writes to temporary file, verifies PDF header (%PDF-) and EOF marker, and renames it into place.
 * 3. Corrupted Cache Self-Healing & Retry - detects and deletes broken caches, re-extracting clean.
 * 4. Thread-safe LruCache for rendered page bitmaps.
 */
object PdfReaderHelper {
    private const val TAG = "PdfReaderHelper"

    /**
     * One lock for all asset extractions, so two threads never write or delete the same cache file
     * at once.
     */
    private val assetCopyLock = Any()

    // Bitmap Caching (LruCache)
    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).toInt()
    // Use 1/12th of max memory for safe Bitmap LRU Cache sizing
    private val cacheSizeKb = (maxMemoryKb / 12).coerceIn(4096, 16384)
    /**
     * Capacity is in KB to match sizeOf. For example, a 256 MB heap gives 262144 / 12 = 21845 KB,
     * clamped to 16384.
     */
    private val pageBitmapCache = object : LruCache<String, Bitmap>(cacheSizeKb) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Counted as at least 1 KB so even tiny bitmaps use up capacity.
            return (bitmap.allocationByteCount / 1024).coerceAtLeast(1)
        }
    }

    /**
     * Validates if the given File is a valid, complete, PDF file by checking the header (%PDF-) and EOF marker.
     */
    fun isValidPdfFile(file: File): Boolean {
        // Any I/O error counts as invalid rather than propagating.
        return try {
            if (!file.exists() || !file.isFile) return false
            val fileSize = file.length()
            // A valid minimal PDF must have a header and EOF marker, meaning file size must be at least 64 bytes
            if (fileSize < 64L) return false

            RandomAccessFile(file, "r").use { raf ->
                // 1. Check first 1024 bytes for Magic header
                val headerBuffer = ByteArray(minOf(fileSize, 1024L).toInt())
                raf.seek(0L)
                raf.readFully(headerBuffer)
                // ISO_8859_1 maps each byte to exactly one char, so the ASCII markers match
                // without decoding errors.
                val headerString = String(headerBuffer, Charsets.ISO_8859_1)
                if (!headerString.contains("%PDF-")) return false

                // 2. Check last 4096 bytes for EOF marker (%%EOF)
                val tailLen = minOf(fileSize, 4096L).toInt()
                val tailBuffer = ByteArray(tailLen)
                // The tail read ends at the last byte. For a 10000-byte file it starts at 5904,
                // and files under 4096 bytes are read whole.
                raf.seek(fileSize - tailLen)
                raf.readFully(tailBuffer)
                val tailString = String(tailBuffer, Charsets.ISO_8859_1)
                return tailString.contains("%%EOF")
            }
        } catch (e: Exception) {
            Log.w(TAG, "PDF validation failed for ${file.name}: ${e.message}")
            false
        }
    }

    /**
     * Extracts a bundled asset atomically using a temporary file, so a partial copy never replaces the target.
     */
    private fun extractAssetAtomically(context: Context, assetPath: String, targetFile: File): Boolean {
        // The nanoTime suffix gives each attempt its own temp file. cacheDir is used when the
        // target has no parent.
        val tempFile = File(targetFile.parentFile ?: context.cacheDir, "${targetFile.name}.tmp_${System.nanoTime()}")
        try {
            context.assets.open(assetPath).use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream, bufferSize = 64 * 1024)
                    outputStream.flush()
                    try {
                        // A failed sync is ignored, since the data was already flushed to the
                        // stream.
                        outputStream.fd.sync() // Force flush to storage
                    } catch (e: Exception) {
                    }
                }
            }

            // Verify PDF integrity BEFORE doing anything else
            if (!isValidPdfFile(tempFile)) {
                tempFile.delete()
                return false
            }

            // Atomic rename operation (or copy & delete if rename fails)
            if (targetFile.exists()) {
                // renameTo does not replace an existing file on every platform, so the target is
                // removed first.
                targetFile.delete()
            }
            if (!tempFile.renameTo(targetFile)) {
                // Fallback copy if rename fails
                tempFile.copyTo(targetFile, overwrite = true)
                tempFile.delete()
            }
            // The final file is checked again because the fallback copy may not have completed.
            return isValidPdfFile(targetFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract asset $assetPath: ${e.message}", e)
            try {
                if (tempFile.exists()) tempFile.delete()
            } catch (e2: Exception) {
            }
            return false
        }
    }

    /**
     * Extracts a bundled asset and opens a PdfRenderer for reading.
     * Thread-Safe and self-healing. Returns null if asset cannot be opened cleanly twice.
     */
    fun getPdfRendererFromAsset(context: Context, assetPath: String): PdfRenderer? {
        // Check, extraction and opening all run under the lock, so other callers wait while an
        // asset is copied.
        synchronized(assetCopyLock) {
            val fileName = assetPath.substringAfterLast("/")
            // Keyed by the last path segment only. Assets with the same file name in different
            // folders map to one cache file.
            val cacheFile = File(context.cacheDir, fileName)

            // 1. Ensure file exists and is a valid complete PDF. If not, dispose corruption and extract fresh clean.
            if (!isValidPdfFile(cacheFile)) {
                try {
                    if (cacheFile.exists()) cacheFile.delete()
                } catch (e: Exception) {
                }
                if (!extractAssetAtomically(context, assetPath, cacheFile)) {
                    return null
                }
            }

            // Opening can fail even when header and EOF markers pass. One fresh extraction and
            // reopen follows, and a second failure returns null.
            return try {
                openRenderer(cacheFile)
            } catch (e: Exception) {
                Log.w(TAG, "Cached PDF open failed for $fileName, re-extracting clean copy: ${e.message}")
                // 2. Re-extract & re-open fresh one-time (self-healing fallback)
                try {
                    if (cacheFile.exists()) cacheFile.delete()
                    if (extractAssetAtomically(context, assetPath, cacheFile)) {
                        openRenderer(cacheFile)
                    } else {
                        null
                    }
                } catch (e2: Exception) {
                    Log.e(TAG, "Failed to open PdfRenderer from asset $assetPath after retry: ${e2.message}", e2)
                    null
                }
            }
        }
    }

    /**
     * Opens a PdfRenderer on the file; the descriptor is closed if the renderer cannot be created.
     */
    private fun openRenderer(file: File): PdfRenderer {
        val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        return try {
            PdfRenderer(fileDescriptor)
        } catch (e: Exception) {
            try {
                fileDescriptor.close()
            } catch (e2: Exception) {
            }
            throw e
        }
    }

    /**
     * Opens a PdfRenderer for a previously downloaded file directly.
     */
    fun getPdfRendererFromFile(filePath: String): PdfRenderer? {
        return try {
            val file = File(filePath)
            // Incomplete files are rejected before PdfRenderer parses them.
            if (!isValidPdfFile(file)) {
                Log.w(TAG, "Skipping PdfRenderer open: file is not a valid/complete PDF ($filePath)")
                return null
            }
            openRenderer(file)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open PdfRenderer for file $filePath: ${e.message}", e)
            null
        }
    }

    /**
     * Safely close PdfRenderer instance to free native memory resources under synchronization guards.
     */
    fun safelyCloseRenderer(pdfRenderer: PdfRenderer?) {
        if (pdfRenderer == null) return
        // Same monitor as renderPageToBitmap, so close never runs while a page of this renderer is
        // being rendered.
        synchronized(pdfRenderer) {
            try {
                pdfRenderer.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Renders an individual PDF page as a Bitmap at a safe reading scale, with Thread-Safe LruCaching and Synchronization.
     */
    fun renderPageToBitmapCached(
        cachePrefix: String,
        pdfRenderer: PdfRenderer,
        pageIndex: Int,
        width: Int
    ): Bitmap? {
        // The renderer is not in the key, so the prefix must tell documents apart.
        val cacheKey = "${cachePrefix}_${pageIndex}_$width"
        synchronized(pageBitmapCache) {
            val cached = pageBitmapCache.get(cacheKey)
            if (cached != null && !cached.isRecycled) {
                return cached
            }
        }

        // Rendering runs outside the cache lock. Two threads missing the same key may both render,
        // and the later put wins.
        val rendered = renderPageToBitmap(pdfRenderer, pageIndex, width)
        if (rendered != null && !rendered.isRecycled) {
            synchronized(pageBitmapCache) {
                pageBitmapCache.put(cacheKey, rendered)
            }
        }
        return rendered
    }

    /**
     * Renders an individual PDF page as a Bitmap at a safe reading scale under thread-safe locks.
     */
    fun renderPageToBitmap(pdfRenderer: PdfRenderer, pageIndex: Int, width: Int): Bitmap? {
        if (width <= 0) return null
        // PdfRenderer allows only one open page at a time, so rendering is serialized per renderer
        // instance.
        synchronized(pdfRenderer) {
            return try {
                // An out-of-range index returns null instead of letting openPage throw.
                if (pageIndex < 0 || pageIndex >= pdfRenderer.pageCount) return null
                pdfRenderer.openPage(pageIndex).use { page ->
                    // Scale to the target width; cap the height at 4096 px and shrink the width to keep the aspect ratio
                    val scaleFactor = width.toFloat() / page.width.toFloat().coerceAtLeast(1f)
                    // For a 600x3000 page at width 1080, scale is 1.8 and height 5400. That is
                    // capped to 4096, and the width becomes 1080 * 4096 / 5400 = 819.
                    val scaledHeight = (page.height * scaleFactor).toInt()
                    val targetHeightPx = scaledHeight.coerceAtMost(4096)
                    val adjustedWidth = if (scaledHeight > 4096) {
                        (width.toFloat() * (4096f / scaledHeight)).toInt()
                    } else {
                        width
                    }

                    val bitmap = Bitmap.createBitmap(
                        adjustedWidth.coerceAtLeast(1),
                        targetHeightPx.coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888
                    )
                    // Page areas without their own background would otherwise stay transparent.
                    bitmap.eraseColor(Color.WHITE)

                    page.render(
                        bitmap,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    )
                    bitmap
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error rendering PDF page $pageIndex: ${e.message}")
                null
            }
        }
    }
}
