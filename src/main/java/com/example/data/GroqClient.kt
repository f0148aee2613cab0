package com.example.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GroqClient {
    private const val TAG = "GroqClient"
    
    fun saveChatImageLocally(context: android.content.Context, base64Image: String): String? {
        return try {
            val imgBytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT)
            val dir = File(context.filesDir, "chat_attachments")
            if (!dir.exists()) dir.mkdirs()
            val filename = "chat_img_${System.currentTimeMillis()}.jpg"
            val file = File(dir, filename)
            java.io.FileOutputStream(file).use { fos ->
                fos.write(imgBytes)
                fos.flush()
            }
            Uri.fromFile(file).toString()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist chat image locally: ${e.message}")
            null
        }
    }

    /**
     * Copies the picked chat image byte-for-byte into the app's private
     * attachments dir and returns its `file://` URI, or null if nothing was copied.
     * The original bytes are kept as they are, without compression or re-encoding.
     */
    fun copyOriginalChatImageLocally(context: android.content.Context, uri: Uri): String? {
        return try {
            val dir = File(context.filesDir, "chat_attachments")
            if (!dir.exists()) dir.mkdirs()

            // A png or webp MIME type wins for non-file URIs. Otherwise the last path segment's
            // suffix is used if it is a listed image type, else "jpg". For example, a content URI
            // of type image/jpeg whose last segment is "1234" has no dot, gives "", and ends as
            // "jpg".
            val ext = when {
                uri.scheme == "file" -> null
                else -> context.contentResolver.getType(uri)?.let { mime ->
                    when {
                        mime.contains("png", ignoreCase = true) -> "png"
                        mime.contains("webp", ignoreCase = true) -> "webp"
                        else -> null
                    }
                }
            } ?: uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()
                ?.takeIf { it in listOf("jpg", "jpeg", "png", "webp", "bmp", "heic") }
                ?: "jpg"

            val filename = "chat_orig_${System.currentTimeMillis()}.$ext"
            val file = File(dir, filename)

            // File URIs are read straight from disk and others through the ContentResolver. If no
            // stream opens, the return exits the whole function with null before the output file
            // is opened.
            val inputStream = if (uri.scheme == "file" && uri.path != null) {
                java.io.FileInputStream(File(uri.path!!))
            } else {
                context.contentResolver.openInputStream(uri)
            } ?: return null

            inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
            // A copy that wrote zero bytes is reported as null, the same as a failed copy.
            if (file.exists() && file.length() > 0) Uri.fromFile(file).toString() else null
        } catch (e: Exception) {
            Log.w(TAG, "Failed to copy original chat image locally: ${e.message}")
            null
        }
    }

    /**
     * Returns the image as a NO_WRAP Base64 JPEG whose longer side is at most maxDimension. It
     * returns null if the image cannot be opened or decoded.
     */
    fun processAndCompressImageUri(
        context: Context,
        uri: Uri,
        maxDimension: Int = 1152,
        quality: Int = 76
    ): String? {
        return try {
            // This is a function because each decode pass consumes its stream, so the bounds pass
            // and the pixel pass each open a fresh one.
            fun openInput(): java.io.InputStream? {
                return if (uri.scheme == "file" && uri.path != null) {
                    java.io.FileInputStream(File(uri.path!!))
                } else {
                    context.contentResolver.openInputStream(uri)
                }
            }

            // Step 1: Get image dimensions using bounds decoding
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            openInput()?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            val width = options.outWidth
            val height = options.outHeight
            // Zero or negative bounds mean the decoder did not recognise the stream as an image.
            if (width <= 0 || height <= 0) return null

            // Step 2: Compute safe downsampling size
            var inSampleSize = 1
            val maxOriginalDim = maxOf(width, height)
            // Doubles the power-of-two sample size while the halved size still reaches
            // maxDimension, so sampling alone never shrinks the long side below the target. For
            // example, with a 4000 px long side and maxDimension 1152, 4000/2=2000 ≥ 1152 gives 2,
            // while 4000/4=1000 < 1152 stops. Decoding therefore yields about 2000 px.
            while (maxOriginalDim / (inSampleSize * 2) >= maxDimension) {
                inSampleSize *= 2
            }

            // Step 3: Decode the real sampled Bitmap
            val decodeOptions = BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val sampledBitmap = openInput()?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            } ?: return null

            // Step 4: Scale down if it's still larger than maxDimension
            var finalBitmap = sampledBitmap
            val sampledMaxDim = maxOf(sampledBitmap.width, sampledBitmap.height)
            if (sampledMaxDim > maxDimension) {
                // Continuing the example, a 2000x1500 sample gets ratio 1152/2000 = 0.576 and
                // becomes 1152x864. coerceAtLeast(1) keeps very thin images from scaling to a zero
                // width or height.
                val scaleRatio = maxDimension.toFloat() / sampledMaxDim.toFloat()
                val targetWidth = (sampledBitmap.width * scaleRatio).toInt().coerceAtLeast(1)
                val targetHeight = (sampledBitmap.height * scaleRatio).toInt().coerceAtLeast(1)
                finalBitmap = Bitmap.createScaledBitmap(sampledBitmap, targetWidth, targetHeight, true)
            }

            // Step 5: Compress to byte array
            val baos = ByteArrayOutputStream()
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
            
            // The sample is recycled only after compression, and only when a scaled copy replaced
            // it, since otherwise it is the bitmap that was just compressed.
            if (finalBitmap != sampledBitmap) {
                sampledBitmap.recycle()
            }
            
            val byteArray = baos.toByteArray()
            Base64.encodeToString(byteArray, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Error compressing image URI: ${e.message}", e)
            null
        }
    }

    /**
     * One chat turn, with an optional image URI string and an id that defaults to 0.
     */
    data class ChatMessage(val role: String, val text: String, val imageUri: String? = null, val id: Long = 0L)

    /**
     * Suspends on Dispatchers.IO while GeminiClient produces the reply, passing onPartialResponse
     * through unchanged. Only the final returned text is cleaned up here.
     */
    suspend fun getLegalResponse(
        context: android.content.Context,
        history: List<ChatMessage>,
        prompt: String,
        promptImageBase64: String? = null,
        promptImageBase64List: List<String>? = null,
        bypassCache: Boolean = false,
        onPartialResponse: (suspend (String) -> Unit)? = null
    ): String = withContext(Dispatchers.IO) {
        try {
            val result = GeminiClient.generateWithGemini(
                context = context,
                history = history,
                prompt = prompt,
                promptImageBase64 = promptImageBase64,
                promptImageBase64List = promptImageBase64List,
                bypassCache = bypassCache,
                onPartialResponse = onPartialResponse
            )

            // Null or blank results, and results that are blank once think blocks are removed and
            // the text is trimmed, all fall back to NETWORK_ERROR_MESSAGE. For example,
            // "<think>plan</think>\n Answer" becomes "Answer", while "<think>plan</think>" alone
            // becomes the error message.
            result?.takeIf { it.isNotBlank() }
                ?.replace(THINK_TAG_REGEX, "")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: NETWORK_ERROR_MESSAGE
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops, rather than receiving the
            // error message as if it were a reply.
            throw ce
        } catch (e: Exception) {
            Log.e(TAG, "Error generating Gemini response: ${e.message}", e)
            NETWORK_ERROR_MESSAGE
        }
    }

    /**
     * [\s\S] also matches newlines, and the lazy *? ends each match at the first closing tag.
     * Separate think blocks are therefore removed one by one, and the text between them is kept.
     */
    private val THINK_TAG_REGEX = "<think>[\\s\\S]*?</think>".toRegex()

    /**
     * Fixed user-facing text returned in place of a reply whenever generation throws or yields
     * nothing usable.
     */
    const val NETWORK_ERROR_MESSAGE = "⚖️ «ارتباط با سرور هوش مصنوعی برقرار نشد. لطفاً اتصال اینترنت خود را بررسی کرده و دوباره تلاش کنید.»"
}
