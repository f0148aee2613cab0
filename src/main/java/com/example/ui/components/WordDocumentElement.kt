/*
 * Models the content parsed from a Word document as a closed set of element kinds: paragraphs,
 * tables and images.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.ImageBitmap

// Elements of a parsed Word document
sealed class WordDocumentElement {
    data class ParagraphItem(
        val text: String,
        val isHeading: Boolean = false,
        val isBullet: Boolean = false
    ) : WordDocumentElement()
    
    /**
     * Each inner list holds one row's cell texts.
     */
    data class TableItem(
        val rows: List<List<String>>
    ) : WordDocumentElement()

    // Embedded picture element
    data class EmbeddedImageItem(
        val bitmap: ImageBitmap
    ) : WordDocumentElement()
}
