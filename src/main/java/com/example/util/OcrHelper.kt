/*
 * Wraps a single shared Tesseract engine for Persian text recognition, falling back to English
 * when the model file is unusable. init prepares the model file under the app's files directory,
 * taking it from the APK assets or, failing that, downloading it. It then creates the engine and
 * stores it in the shared tessApi and isInitialized state. extractText returns an empty string
 * until init has succeeded, while extractTextWithPreprocessing calls init itself on demand; both
 * read the preprocessed image first and rescan the original only when that yields nothing. recycle
 * releases the engine and clears the state so a later init builds a new one.
 */
package com.example.util

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OcrHelper {
    private const val TAG = "OcrHelper"
    
    /**
     * Shared by every call on this object; it is non-null only after a successful init and is
     * reset to null by recycle.
     */
    private var tessApi: TessBaseAPI? = null
    private var isInitialized = false

    /**
     * Initializes the Tesseract engine, copying the trained model from assets/tessdata/fas.traineddata
     * to app internal storage (getFilesDir()/tesseract/tessdata/fas.traineddata).
     */
    suspend fun init(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Returns early so repeated calls reuse the existing engine instead of copying the model
        // again and building a second engine.
        if (isInitialized && tessApi != null) return@withContext true

        try {
            // Prepare directory structure for Tesseract
            val tessDataParentDir = File(context.filesDir, "tesseract")
            // Tesseract looks for language files in a folder named tessdata under the path given
            // to init, which is why tessDataParentDir, not this folder, is passed to the engine
            // below.
            val tessDataDir = File(tessDataParentDir, "tessdata")
            if (!tessDataDir.exists()) {
                tessDataDir.mkdirs()
            }

            val langFile = File(tessDataDir, "fas.traineddata")
            // A file under 1000 bytes is treated as incomplete and replaced; a 3000-byte file, for
            // example, is kept, yet it still fails the 5000-byte test below and leads to English.
            val needsCopy = !langFile.exists() || langFile.length() < 1000L

            if (needsCopy) {
                var copiedSuccessfully = false
                
                // 1. OFFLINE EXTRACTION (Primary): Extract from APK assets folder (assets/tessdata/fas.traineddata)
                try {
                    val inputStream = context.assets.open("tessdata/fas.traineddata")
                    inputStream.use { input ->
                        FileOutputStream(langFile).use { output ->
                            val buffer = ByteArray(4096)
                            var bytesRead: Int
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                    // Reached only when the whole asset was written without throwing, so the
                    // download below is skipped.
                    copiedSuccessfully = true
                    Log.d(TAG, "Successfully loaded fas.traineddata from APK assets (${langFile.length()} bytes)")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not copy fas.traineddata from assets: ${e.message}")
                }

                // 2. DYNAMIC ONLINE DOWNLOAD (Fallback)
                if (!copiedSuccessfully) {
                    try {
                        Log.d(TAG, "Downloading fas.traineddata fallback...")
                        val url = URL("https://github.com/tesseract-ocr/tessdata_fast/raw/main/fas.traineddata")
                        val connection = url.openConnection()
                        // Timeouts are in milliseconds: 7 seconds to connect and 10 seconds
                        // between reads, so a stalled network ends in the catch below rather than
                        // holding up init.
                        connection.connectTimeout = 7000
                        connection.readTimeout = 10000
                        
                        connection.getInputStream().use { input ->
                            FileOutputStream(langFile).use { out ->
                                val buffer = ByteArray(8192)
                                var bytesRead: Int
                                while (input.read(buffer).also { bytesRead = it } != -1) {
                                    out.write(buffer, 0, bytesRead)
                                }
                            }
                        }
                        Log.d(TAG, "Downloaded fas.traineddata successfully")
                    } catch (dlEx: Exception) {
                        Log.w(TAG, "Could not download fas.traineddata: ${dlEx.message}")
                        // Removes any partial download so the size check below treats the model as
                        // absent and chooses English.
                        langFile.delete()
                    }
                }
            }

            val api = TessBaseAPI()
            // Fall back to English if the Farsi model is missing or too small
            val selectedLang = if (langFile.exists() && langFile.length() > 5000L) "fas" else "eng"

            // If the engine's init throws, the native engine is released before rethrowing to the
            // outer catch, which then returns false.
            val success = try {
                api.init(tessDataParentDir.absolutePath, selectedLang)
            } catch (e: Exception) {
                api.recycle()
                throw e
            }
            if (success) {
                // Set Page Segmentation Mode to PSM_AUTO (3) for full text layout analysis
                api.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
                tessApi = api
                // Set only after the engine is stored, so the checks in the extract methods see
                // both values together.
                isInitialized = true
                Log.d(TAG, "Tesseract initialized successfully with language: $selectedLang")
            } else {
                Log.e(TAG, "Tesseract init returned false")
                // A failed engine is released and not stored, leaving isInitialized false so a
                // later call can try again.
                api.recycle()
            }
            return@withContext success
        } catch (e: Exception) {
            Log.e(TAG, "Tesseract initialization failed", e)
            return@withContext false
        }
    }

    /**
     * Runs OCR on the preprocessed bitmap, falling back to the original bitmap when no text is found.
     */
    suspend fun extractText(bitmap: Bitmap): String = withContext(Dispatchers.Default) {
        val processed = AdvancedDocumentImageProcessor.preprocessForOcr(bitmap)
        
        // This method never calls init, so callers must run init first or every call returns an
        // empty string.
        if (!isInitialized || tessApi == null) {
            return@withContext ""
        }

        try {
            tessApi?.setImage(processed)
            // Trimming makes whitespace-only output count as blank, which triggers the rescan
            // below.
            val rawText = tessApi?.utf8Text?.trim() ?: ""
            if (rawText.isNotBlank()) {
                return@withContext rawText
            }

            // Second scan on original bitmap
            tessApi?.setImage(bitmap)
            // The original bitmap's result is returned even when it is also blank, giving an empty
            // string.
            return@withContext tessApi?.utf8Text?.trim() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "Tesseract extractText error", e)
            // Any engine error is logged and reported as no text rather than thrown to the caller.
            return@withContext ""
        }
    }

    /**
     * Preprocesses the bitmap and runs OCR on it, initializing Tesseract on demand and
     * falling back to the original bitmap when the preprocessed one yields no text.
     */
    suspend fun extractTextWithPreprocessing(
        context: Context,
        bitmap: Bitmap,
        pageIndex: Int = 1
    ): OcrExtractionResult = withContext(Dispatchers.Default) {
        // Preprocess the image for OCR
        val processed = AdvancedDocumentImageProcessor.preprocessForOcr(bitmap)

        // The result of init is ignored; the state check below decides whether to continue.
        if (!isInitialized || tessApi == null) {
            // Try to init lazily if not done yet
            init(context)
        }

        if (!isInitialized || tessApi == null) {
            // Without an engine, the preprocessed image is still returned, with zero confidence
            // and isSuccess false.
            return@withContext OcrExtractionResult(
                text = "",
                confidence = 0f,
                isSuccess = false,
                preprocessedBitmap = processed
            )
        }

        var rawText = ""
        var confidence = 0f
        var success = false
        try {
            // Pass the processed bitmap to the Tesseract engine
            tessApi?.setImage(processed)
            rawText = tessApi?.utf8Text?.trim() ?: ""
            // meanConfidence is a 0 to 100 score, scaled here to 0 to 1; for example, 87 becomes
            // 0.87.
            confidence = (tessApi?.meanConfidence() ?: 0) / 100f
            success = rawText.isNotBlank()
        } catch (e: Exception) {
            Log.e(TAG, "Tesseract extraction exception", e)
        }

        // Also true when the first scan threw, because rawText is still empty, so an exception on
        // the processed image leads to the rescan.
        if (rawText.isBlank()) {
            // Second scan on the original bitmap
            try {
                tessApi?.setImage(bitmap)
                rawText = tessApi?.utf8Text?.trim() ?: ""
                // Confidence is replaced by the rescan's value even when that scan finds no text.
                confidence = (tessApi?.meanConfidence() ?: 0) / 100f
                if (rawText.isNotBlank()) {
                    success = true
                }
            } catch (e2: Exception) {
                Log.e(TAG, "Raw bitmap OCR exception", e2)
            }
        }

        // preprocessedBitmap is always the processed image, even when the returned text came from
        // the original bitmap.
        return@withContext OcrExtractionResult(
            text = rawText,
            confidence = confidence,
            isSuccess = success,
            preprocessedBitmap = processed
        )
    }

    /**
     * Safe cleanup of engine.
     */
    fun recycle() {
        // Errors while releasing the engine are ignored so that the state below is always reset.
        try {
            tessApi?.recycle()
        } catch (e: Exception) {
            // ignore safe cleanup
        }
        tessApi = null
        // After this, extractText returns empty strings until init runs again, while
        // extractTextWithPreprocessing reruns init itself.
        isInitialized = false
    }
}
