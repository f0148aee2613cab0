/*
 * Turns a plain-text or .docx file into a flat list of WordDocumentElement items for display. For
 * a .docx it first reads the relationships part into a map from relationship id to archive entry
 * path. It then streams word/document.xml with a namespace-aware pull parser, gathering run text
 * into the current paragraph and paragraph text into table cells and rows. Picture references
 * found along the way are queued and turned into image items through that map by loadEmbeddedImage
 * when their paragraph, or the whole top-level table, ends, so each picture follows the text it
 * sits in. The archive stays open for the whole walk because image bytes are read from it during
 * parsing.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import android.util.Xml
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

private const val W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
private const val R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

/**
 * A .txt file gives one paragraph per non-blank line. Anything else is read as a .docx (a ZIP):
 * the paragraphs, headings, bullets and tables of word/document.xml, and the pictures it embeds
 * from word/media. A file that is neither throws.
 */
fun parseWordOrTextDocument(file: File): List<WordDocumentElement> {
    // Only the extension decides, and the check ignores case, so "NOTES.TXT" also takes the
    // plain-text path.
    if (file.name.lowercase().endsWith(".txt")) {
        return file.readText(Charsets.UTF_8).lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { WordDocumentElement.ParagraphItem(it) }
    }
    // Any other name is opened as a ZIP, so a file that is not an archive makes ZipFile throw; use
    // closes the archive on both return and exception.
    ZipFile(file).use { zip ->
        val documentEntry = zip.getEntry("word/document.xml")
            ?: throw IllegalArgumentException("word/document.xml not found")
        // Maps each relationship Id to an entry path inside the archive. When the rels part is
        // absent the map stays empty, every image lookup then gets null, and pictures are left
        // out.
        val mediaTargets = HashMap<String, String>()
        zip.getEntry("word/_rels/document.xml.rels")?.let { relsEntry ->
            zip.getInputStream(relsEntry).use { input ->
                val parser = Xml.newPullParser()
                // Namespace processing is left off for this parser, so the Relationship check
                // compares the raw tag name.
                parser.setInput(input, null)
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "Relationship") {
                        val id = parser.getAttributeValue(null, "Id")
                        val target = parser.getAttributeValue(null, "Target")
                        if (id != null && target != null) {
                            // Relative targets are resolved against the word folder and absolute
                            // ones lose their leading slash. For example, "media/image1.png"
                            // becomes "word/media/image1.png" and "/word/media/x.png" becomes
                            // "word/media/x.png".
                            mediaTargets[id] = if (target.startsWith("/")) target.removePrefix("/") else "word/$target"
                        }
                    }
                }
            }
        }

        val elements = mutableListOf<WordDocumentElement>()
        zip.getInputStream(documentEntry).use { input ->
            val parser = Xml.newPullParser()
            // With namespaces processed, each check compares parser.namespace with W_NS and reads
            // attributes by URI, whatever prefix the file uses.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            parser.setInput(input, null)

            // Counts open tables. Rows, rows lists and cells are reset only at depth 1, so the
            // text of a nested table folds into the enclosing outer cell.
            var tableDepth = 0
            var rows = mutableListOf<List<String>>()
            var row = mutableListOf<String>()
            var cell = StringBuilder()
            var paragraph = StringBuilder()
            var isHeading = false
            var isBullet = false
            // Relationship ids of pictures seen since the last flush, in document order.
            val images = mutableListOf<String>()

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                val event = parser.eventType
                // Text and other events are skipped here, because run text is pulled directly with
                // nextText when a t element starts.
                if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) continue
                val ns = parser.namespace
                val name = parser.name
                if (event == XmlPullParser.START_TAG) {
                    // The picture element is matched by local name in any namespace, and its embed
                    // id is read in the relationships namespace.
                    if (name == "blip") {
                        parser.getAttributeValue(R_NS, "embed")?.let { images.add(it) }
                        continue
                    }
                    if (ns != W_NS) continue
                    when (name) {
                        "tbl" -> {
                            tableDepth++
                            if (tableDepth == 1) rows = mutableListOf()
                        }
                        "tr" -> if (tableDepth == 1) row = mutableListOf()
                        "tc" -> if (tableDepth == 1) cell = StringBuilder()
                        "p" -> {
                            // pStyle and numPr arrive inside the paragraph's properties after p
                            // starts, so these resets make the flags describe only the current
                            // paragraph.
                            paragraph = StringBuilder()
                            isHeading = false
                            isBullet = false
                        }
                        "pStyle" -> {
                            val style = parser.getAttributeValue(W_NS, "val").orEmpty().lowercase()
                            // Case is ignored: "Heading1" becomes "heading1" and counts as a
                            // heading, and so do "Title" and "Subtitle"; an absent val gives an
                            // empty string and no heading.
                            isHeading = style.startsWith("heading") || style == "title" || style == "subtitle"
                        }
                        "numPr" -> isBullet = true
                        "t" -> paragraph.append(parser.nextText())
                        "tab" -> paragraph.append('\t')
                        "br", "cr" -> paragraph.append('\n')
                    }
                } else {
                    if (ns != W_NS) continue
                    when (name) {
                        "p" -> {
                            // Trimming also drops tabs and breaks at either end, so a paragraph
                            // holding only a break produces no text item.
                            val text = paragraph.toString().trim()
                            if (tableDepth > 0) {
                                if (text.isNotEmpty()) {
                                    // Several paragraphs in one cell are joined with newlines, and
                                    // empty ones are skipped.
                                    if (cell.isNotEmpty()) cell.append('\n')
                                    cell.append(text)
                                }
                            } else {
                                if (text.isNotEmpty()) {
                                    elements.add(WordDocumentElement.ParagraphItem(text, isHeading, isBullet))
                                }
                                // Images are flushed even when the paragraph has no text, so a
                                // picture-only paragraph yields only image items. Ids with no rels
                                // entry, and bytes that do not decode, are dropped.
                                images.forEach { id -> loadEmbeddedImage(zip, mediaTargets[id])?.let { elements.add(it) } }
                            }
                            // Inside a table, pictures keep accumulating until the outer table
                            // closes, and they are then placed after the table item.
                            if (tableDepth == 0) images.clear()
                            paragraph = StringBuilder()
                        }
                        "tc" -> if (tableDepth == 1) row.add(cell.toString())
                        "tr" -> if (tableDepth == 1) rows.add(row)
                        "tbl" -> {
                            tableDepth--
                            if (tableDepth == 0) {
                                // A table with no rows adds nothing, although its pictures are
                                // still emitted on the next line.
                                if (rows.isNotEmpty()) elements.add(WordDocumentElement.TableItem(rows))
                                images.forEach { id -> loadEmbeddedImage(zip, mediaTargets[id])?.let { elements.add(it) } }
                                images.clear()
                            }
                        }
                    }
                }
            }
        }
        return elements
    }
}

/**
 * Returns null when the path is null, the entry is missing, or BitmapFactory cannot decode the
 * bytes. The whole entry is read into memory before decoding.
 */
private fun loadEmbeddedImage(zip: ZipFile, path: String?): WordDocumentElement.EmbeddedImageItem? {
    val entry = path?.let { zip.getEntry(it) } ?: return null
    val bytes = zip.getInputStream(entry).use { it.readBytes() }
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    return WordDocumentElement.EmbeddedImageItem(bitmap.asImageBitmap())
}
