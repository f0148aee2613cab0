package com.example.util

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.example.data.AppDatabase
import com.example.data.Book
import com.example.data.BookPage
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper class for importing custom PDF files and saving them into the app database.
 */
object PdfProcessor {

    /**
     * Derive a user-friendly display name from a content URI.
     * Prefers the system DISPLAY_NAME column; falls back to the URI's last path segment.
     * Returns a default title if nothing usable is found or resolution fails.
     */
    fun resolveDisplayName(context: Context, uri: Uri): String {
        try {
            if (uri.scheme == "content") {
                context.contentResolver
                    .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // getColumnIndex returns -1 when the provider lacks the column, so
                            // this guards against reading a missing column.
                            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (idx >= 0) {
                                val raw = cursor.getString(idx)
                                if (!raw.isNullOrBlank()) return cleanName(raw)
                            }
                        }
                    }
            }

            // Last-path-segment fallback
            val fallback = uri.lastPathSegment
                ?.substringAfterLast('/')
                ?.substringAfterLast(':')
            // With a last segment such as "primary:Docs/law_book.pdf", everything up to the last
            // '/' and then the last ':' is cut, leaving "law book".
            if (!fallback.isNullOrBlank()) return cleanName(fallback)
        } catch (e: Exception) {
            // Any lookup failure falls through to the fixed default title rather than failing the
            // import.
            Log.w("PdfProcessor", "Could not resolve display name", e)
        }

        return "کتاب جدید کاربر"
    }

    /**
     * Only an exact ".pdf" or ".PDF" suffix is removed, before trimming. For example
     * "law_book.pdf" becomes "law book", while "x.Pdf" keeps its extension.
     */
    private fun cleanName(raw: String): String =
        raw.removeSuffix(".pdf")
            .removeSuffix(".PDF")
            .replace("_", " ")
            .trim()

    /**
     * Imports a PDF from the selected URI, saves it to internal app files,
     * inserts a record in Room Database as a book, and extracts page-by-page text
     * content using PDFBox (with OCR fallback) for text search.
     */
    suspend fun importPdf(
        context: Context,
        uri: Uri,
        title: String,
        category: String,
        onProgress: (progressText: String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            onProgress("در حال کپی فایل...")
            
            // 1. Resolve a proper display name — never use the raw URI as the book title.
            //    If caller supplied a title that looks like a URI, re-resolve from the URI.
            val resolvedTitle = if (title.isNotBlank()
                && !title.startsWith("document:")
                && !title.startsWith("primary:")
                && !title.all { it.isDigit() }
            ) title.removeSuffix(".pdf").removeSuffix(".PDF").trim()
            else resolveDisplayName(context, uri)

            // 2. Safely read the byte stream from the picked Uri and write it physically to internal app storage
            val directory = File(context.filesDir, "imported_books")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // A random UUID file name means re-importing the same PDF never overwrites an earlier
            // copy, and the title never reaches the file system.
            val safePdfFileName = "book_${UUID.randomUUID()}.pdf"
            val savedPdfFile = File(directory, safePdfFileName)

            // Copy from URI to local file stream with file-descriptor flush
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                savedPdfFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream, bufferSize = 65536)
                    outputStream.flush()
                    // Force file descriptor sync to disk
                    try {
                        // The disk sync is best effort. A failure here is ignored and the copy
                        // still counts as written.
                        outputStream.fd.sync()
                    } catch (_: Exception) {
                    }
                }
            }

            onProgress("در حال ذخیره اطلاعات کتاب در کتابخانه...")

            // 3. Save Book record to Database
            val database = AppDatabase.getDatabase(context)
            val bookDao = database.bookDao()
            
            val book = Book(
                title = resolvedTitle,
                category = category,
                description = "کتاب/سند اضافه‌شده توسط وکیل ($category)",
                filePath = savedPdfFile.absolutePath,
                isAsset = false
            )
            // The generated id links every BookPage to this book, so the book row must be inserted
            // before any page.
            val importedBookId = bookDao.insertBook(book)

            onProgress("در حال نمایه‌سازی متن صفحات برای جستجوی پیشرفته...")

            // 4. Extract page text using PDFBox
            val pages = mutableListOf<BookPage>()
            
            // Renderer used for the OCR fallback
            var pdfRenderer: PdfRenderer? = null
            var pdDocument: PDDocument? = null
            try {
                // PDFBox's Android port needs its resources initialised before a document can be
                // loaded.
                PDFBoxResourceLoader.init(context)
                val document = PDDocument.load(savedPdfFile)
                pdDocument = document
                val stripper = PDFTextStripper()
                val totalPages = document.numberOfPages
                
                var isOcrInitialized = false
                // A document with zero pages gives an empty range, which leads to the fallback
                // intro page.
                for (i in 1..totalPages) {
                    // Progress is reported on every third page and on the last one. For 10 pages
                    // that is pages 3, 6, 9 and 10.
                    if (i % 3 == 0 || i == totalPages) {
                        onProgress("در حال استخراج و نمایه‌سازی متن... (صفحه $i از $totalPages)")
                    }
                    // PDFBox page numbers are 1-based and inclusive, so equal start and end pages
                    // strip exactly one page.
                    stripper.startPage = i
                    stripper.endPage = i
                    var pageContent = stripper.getText(document)
                    
                    // Fall back to OCR when the page has little or no extractable text
                    if (pageContent.trim().length < 20) {
                        // OCR and the renderer are set up only when a short page appears, so PDFs
                        // that already have text never open a renderer.
                        if (!isOcrInitialized) {
                            // Initialize OCR and a page renderer until OCR reports ready
                            isOcrInitialized = OcrHelper.init(context)
                            if (pdfRenderer == null) pdfRenderer = com.example.util.PdfReaderHelper.getPdfRendererFromFile(savedPdfFile.absolutePath)
                        }
                        
                        if (isOcrInitialized && pdfRenderer != null) {
                            // PdfRenderer indexes pages from 0, while the loop counts from 1.
                            val bitmap = com.example.util.PdfReaderHelper.renderPageToBitmap(pdfRenderer!!, i - 1, width = 1080)
                            if (bitmap != null) {
                                pageContent = OcrHelper.extractText(bitmap)
                                bitmap.recycle()
                            }
                        }
                    }

                    // Blank pages are skipped, so stored page numbers can have gaps.
                    if (pageContent.isNotBlank()) {
                        pages.add(
                            BookPage(
                                bookId = importedBookId,
                                pageNumber = i - 1, // 0-based page index
                                content = pageContent.trim()
                            )
                        )
                    }
                }
                document.close()
                com.example.util.PdfReaderHelper.safelyCloseRenderer(pdfRenderer)
            } catch (e: Exception) {
                // Extraction errors are logged and the import still succeeds with whatever pages
                // were collected.
                com.example.util.PdfReaderHelper.safelyCloseRenderer(pdfRenderer)
                try { pdDocument?.close() } catch (_: Exception) { }
                Log.e("PdfProcessor", "Error extracting text for imported book", e)
            }

            // If text extraction failed or was empty, add a default intro page
            if (pages.isEmpty()) {
                // This ensures every imported book has at least one searchable page row.
                pages.add(
                    BookPage(
                        bookId = importedBookId,
                        pageNumber = 0,
                        content = "$resolvedTitle - $category - سند و کتاب اضافه‌شده توسط وکیل"
                    )
                )
            }

            // Save books pages to Database
            bookDao.insertBookPages(pages)

            onProgress("کتاب با موفقیت وارد و برای جستجوی متنی نمایه‌سازی شد!")
            true
        } catch (e: Exception) {
            Log.e("PdfProcessor", "Import failed", e)
            onProgress("خطا در واردسازی: ${e.localizedMessage}")
            false
        }
    }

    /**
     * Adds a custom text book (title + content input by user) to the database.
     */
    suspend fun addCustomTextBook(
        context: Context,
        title: String,
        category: String,
        description: String,
        fullContent: String
    ): Long = withContext(Dispatchers.IO) {
        val database = AppDatabase.getDatabase(context)
        val bookDao = database.bookDao()

        val book = Book(
            title = title.trim(),
            category = category.trim().ifBlank { "کتب شخصی وکیل" },
            description = description.trim().ifBlank { "کتاب/جزوه حقوقی اضافه‌شده توسط وکیل" },
            filePath = null,
            isAsset = false
        )
        val bookId = bookDao.insertBook(book)

        // Split content lines/chunks into individual pages based on separator
        val chunks = fullContent.split(Regex("\\n\\s*---\\s*\\n|\\n{3,}"))
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // Non-blank content always yields at least one chunk, so the else branch runs only for
        // blank input.
        if (chunks.isNotEmpty()) {
            val pages = chunks.mapIndexed { index, text ->
                BookPage(
                    bookId = bookId,
                    pageNumber = index,
                    content = text
                )
            }
            bookDao.insertBookPages(pages)
        } else {
            // Put the whole text as a single page
            val page = BookPage(
                bookId = bookId,
                pageNumber = 0,
                content = fullContent.trim().ifBlank { "$title - $description" }
            )
            bookDao.insertBookPages(listOf(page))
        }

        bookId
    }
}
