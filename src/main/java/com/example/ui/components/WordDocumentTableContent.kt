/*
 * Draws a table element as a padded column of text rows, with a faint gold band, the heading color
 * and bold weight marking the first row as a header. Other rows use the primary color at normal
 * weight, and thin gold dividers separate neighbouring rows.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because fontSizeSp is read during composition, changing its value recomposes the table at the
 * new size.
 */
internal class WordDocumentTableContent(
    private val element: WordDocumentElement,
    private val headingTextColor: Color,
    private val primaryTextColor: Color,
    private val fontSizeSp: androidx.compose.runtime.MutableFloatState
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = androidx.compose.ui.Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // This is an unchecked cast: any element that is not a TableItem throws
            // ClassCastException here.
            val table = element as WordDocumentElement.TableItem
            table.rows.forEachIndexed { rowIndex, row ->
                Row(
                    modifier = androidx.compose.ui.Modifier
                        .background(if (rowIndex == 0) ViewerGold.copy(alpha = 0.15f) else Color.Transparent)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    // Each row sizes its cells on its own, so columns line up only when cell
                    // widths match; blank text shows as a dash, and text is one smaller than the
                    // shared size, so 14f gives 13 sp.
                    row.forEach { cell ->
                        Text(
                            text = cell.ifBlank { "-" },
                            modifier = androidx.compose.ui.Modifier.widthIn(min = 90.dp, max = 240.dp),
                            color = if (rowIndex == 0) headingTextColor else primaryTextColor,
                            fontSize = (fontSizeSp.floatValue - 1f).sp,
                            fontWeight = if (rowIndex == 0) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
                // Dividers go only between rows, so three rows get two dividers.
                if (rowIndex < table.rows.lastIndex) {
                    HorizontalDivider(color = ViewerGold.copy(alpha = 0.15f))
                }
            }
        }
    }
}
