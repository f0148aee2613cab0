/*
 * Copies a picked content URI into app-private storage and records it as a case attachment. The
 * provider's display name, or a timestamped fallback, drives both type detection and the stored
 * name. The MIME type or extension picks image, video or document, and unmatched files are probed
 * as bitmaps after copying. The row is inserted first, then a toast is shown on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.example.data.CaseAttachment
import com.example.data.CaseDao
import com.example.data.LegalCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveCaseAttachment(
    context: Context,
    uri: Uri,
    legalCase: LegalCase,
    caseDao: CaseDao?
) {
    // 1. Detect original file name
    var originalFileName = "attachment_${System.currentTimeMillis()}"
    // Query failures are only logged, so the timestamped fallback name is kept.
    try {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (index != -1) {
                    val name = it.getString(index)
                    if (!name.isNullOrBlank()) {
                        originalFileName = name
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("CaseDetail", "Could not get file name", e)
    }

    // 2. Identify if image / video / document
    val mimeType = try {
        // An unknown or failing type lookup gives an empty string, which leaves detection to the
        // extension checks.
        context.contentResolver.getType(uri) ?: ""
    } catch (e: Exception) {
        ""
    }
    val lowerFileName = originalFileName.lowercase()
    // A file can match several flags; the when below gives image precedence, then video, then
    // document.
    val isImage = mimeType.startsWith("image/") ||
        lowerFileName.endsWith(".jpg") ||
        lowerFileName.endsWith(".jpeg") ||
        lowerFileName.endsWith(".png") ||
        lowerFileName.endsWith(".webp") ||
        lowerFileName.endsWith(".bmp") ||
        lowerFileName.endsWith(".heic") ||
        lowerFileName.endsWith(".gif")

    val isVideo = mimeType.startsWith("video/") ||
        lowerFileName.endsWith(".mp4") ||
        lowerFileName.endsWith(".mkv") ||
        lowerFileName.endsWith(".mov") ||
        lowerFileName.endsWith(".webm") ||
        lowerFileName.endsWith(".3gp") ||
        lowerFileName.endsWith(".avi") ||
        lowerFileName.endsWith(".m4v")

    val isDocument = mimeType.contains("pdf") || 
        lowerFileName.endsWith(".pdf") ||
        lowerFileName.endsWith(".doc") ||
        lowerFileName.endsWith(".docx") ||
        lowerFileName.endsWith(".rtf") ||
        lowerFileName.endsWith(".txt")

    // 3. Create a safe local path using original file name
    val safeTarget = "case_${legalCase.id}_${System.currentTimeMillis()}_${originalFileName.replace(Regex("[^a-zA-Z0-9._\\u0600-\\u06FF-]"), "_")}"
    // The stored name keeps letters, digits, dot, underscore, hyphen and Arabic-script characters,
    // and everything else becomes an underscore, e.g. case 7 with "my file?.pdf" gives
    // case_7_<millis>_my_file_.pdf.
    val targetFile = File(context.filesDir, safeTarget)

    // Exceptions from opening or copying propagate to the caller, so no row is inserted in that
    // case.
    context.contentResolver.openInputStream(uri)?.use { input ->
        targetFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }

    // 4. Decide the attachment type, probing the copied file's image bounds as a last resort
    val attachmentType = when {
        isImage -> "image"
        isVideo -> "video"
        isDocument -> "document"
        else -> {
            // Bounds-only decoding reads the header without allocating pixels, and an undecodable
            // file leaves the width or height non-positive, so it is recorded as a document.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(targetFile.absolutePath, options)
            if (options.outWidth > 0 && options.outHeight > 0) "image" else "document"
        }
    }

    // Only images lose their extension, e.g. "scan.jpeg" is shown as "scan".
    val displayF = if (attachmentType == "image") stripImageFileExtension(originalFileName) else originalFileName

    val attachment = CaseAttachment(
        caseId = legalCase.id,
        fileName = displayF,
        filePath = targetFile.absolutePath,
        fileType = attachmentType
    )

    // With a null DAO nothing is stored, but the success toast still appears.
    caseDao?.insertAttachment(attachment)
    // The toast is switched onto the main thread because the caller may be running on a background
    // dispatcher.
    withContext(Dispatchers.Main) {
        val msg = when (attachmentType) {
            "image" -> "تصویر با موفقیت ضمیمه شد"
            "video" -> "ویدیو با موفقیت ضمیمه شد"
            else -> "سند با موفقیت ضمیمه شد"
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}

// "a.jpg" -> "a"; a name without an extension (or only a leading dot) stays as it is.
internal fun stripImageFileExtension(name: String): String {
    val dot = name.lastIndexOf('.')
    return if (dot > 0) name.substring(0, dot) else name
}
