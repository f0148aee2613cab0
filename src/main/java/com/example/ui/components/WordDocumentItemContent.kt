/*
 * Draws the element at a given position of a parsed document list according to its subtype: a
 * paragraph becomes a text row with an optional bullet, a table goes in a bordered,
 * sideways-scrolling card, and an image fills the width with rounded corners. Every size comes
 * from the shared fontSizeSp state and the card colour from isPaperLightMode, so changing either
 * recomposes every visible item.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one element of a Word document (paragraph, table or embedded image) as a lazy list item.
 */
@Composable
internal fun LazyItemScope.WordDocumentItemContent(
    items: List<WordDocumentElement>,
    index: Int,
    headingTextColor: Color,
    primaryTextColor: Color,
    fontSizeSp: MutableFloatState,
    isPaperLightMode: MutableState<Boolean>
) {
    // The index must lie within items, or the lookup throws.
    val item = items[index]
    when (item) {
        is WordDocumentElement.ParagraphItem -> {
            // Top alignment keeps the bullet level with the first line of a paragraph that wraps
            // over several lines.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // The bullet is 1sp larger than body text, so at 16sp it is 17sp, and it takes the
                // heading colour.
                if (item.isBullet) {
                    Text(
                        text = "\u2022 ",
                        color = headingTextColor,
                        fontSize = (fontSizeSp.floatValue + 1.0f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // weight(1f) gives the text only the width left after the bullet, so long text
                // wraps instead of pushing past the row. At 16sp a heading is 18.5sp and the line
                // height is 26.4sp.
                Text(
                    text = item.text,
                    modifier = Modifier.weight(1f),
                    color = if (item.isHeading) headingTextColor else primaryTextColor,
                    fontSize = if (item.isHeading) (fontSizeSp.floatValue + 2.5f).sp else fontSizeSp.floatValue.sp,
                    fontWeight = if (item.isHeading) FontWeight.ExtraBold else FontWeight.Normal,
                    textAlign = TextAlign.Justify,
                    lineHeight = (fontSizeSp.floatValue * 1.65f).sp
                )
            }
        }
        is WordDocumentElement.TableItem -> {
            // Wide tables scroll sideways inside the card. The card is white in paper light mode
            // and ViewerCardDark otherwise.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                shape = RoundedCornerShape(12.dp),
                color = if (isPaperLightMode.value) Color.White else ViewerCardDark,
                border = BorderStroke(1.dp, ViewerGold.copy(alpha = 0.35f))
            ) {
                // The call returns a composable, which the trailing () runs at once inside the
                // Surface.
                WordDocumentTableContent(
                    element = item,
                    headingTextColor = headingTextColor,
                    primaryTextColor = primaryTextColor,
                    fontSizeSp = fontSizeSp
                )()
            }
        }
        is WordDocumentElement.EmbeddedImageItem -> {
            // FillWidth scales the bitmap to the full width and keeps its aspect ratio. The null
            // description makes screen readers skip the image.
            Image(
                bitmap = item.bitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, ViewerGold.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
