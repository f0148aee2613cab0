/*
 * Displays the raw field text with two spaces after every fourth character, and maps cursor
 * offsets both ways between raw and displayed text so that selection and editing positions line up
 * with the grouping.
 */
package com.example.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Formats the card number with 4-digit grouping separated by two spaces: "4242  4242  4242  4242"
 */
class CardNumberVisualTransformation : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val rawNumber = text.text
        val formatted = buildString {
            rawNumber.forEachIndexed { index, char ->
                append(char)
                // No separator follows the final group, so eight characters display as "4242
                // 4242", which is ten long.
                if ((index + 1) % 4 == 0 && index + 1 < rawNumber.length) {
                    append("  ")
                }
            }
        }

        return TransformedText(
            AnnotatedString(formatted),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    if (offset <= 0) return 0
                    // An offset right after a group's end stays before its separator: offset 4
                    // maps to 4, while offset 5 maps to 5 + 2 = 7.
                    val groups = (offset - 1) / 4
                    return (offset + groups * 2).coerceAtMost(formatted.length)
                }

                override fun transformedToOriginal(offset: Int): Int {
                    if (offset <= 0) return 0
                    // Each group takes 6 transformed chars (4 digits + 2 spaces); offsets inside the separator map to the group end
                    return ((offset % 6).coerceAtMost(4) + (offset / 6) * 4).coerceAtMost(rawNumber.length)
                }
            }
        )
    }
}
