/*
 * Draws one lazy-list entry for a rendered page: the page bitmap at full width, then a dark strip
 * with its one-based number against a total page count. The bitmap is taken from the fixed items
 * list by index. The total is read from the pageBitmapsDelegate state during composition, so the
 * label recomposes when that state's list changes.
 */
package com.example.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PdfPageItemContent(
    private val items: List<androidx.compose.ui.graphics.ImageBitmap>,
    private val pageBitmapsDelegate: MutableState<List<androidx.compose.ui.graphics.ImageBitmap>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: kotlin.Int) {
        // index must lie in 0 until items.size, or this lookup throws IndexOutOfBoundsException.
        val bmpItem = items[index]
        // Labels are one-based, so index 0 shows page 1.
        val pageNum = index + 1
        // Clip comes before background so the white fill follows the 10dp rounded corners, and the
        // border reuses the same shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(1.dp, ViewerGold.copy(alpha = 0.35f), RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Rendered page bitmap
            Image(
                bitmap = bmpItem,
                contentDescription = "صفحه $pageNum",
                modifier = Modifier.fillMaxWidth(),
                contentScale = androidx.compose.ui.layout.ContentScale.FillWidth
            )

            // Page info label
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ViewerCardDark)
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The total comes from the delegate's current list, not from items; for example,
                // index 2 with five bitmaps there shows page 3 of 5.
                Text(
                    text = "صفحه $pageNum از ${pageBitmapsDelegate.value.size}",
                    color = ViewerGold,
                    fontSize = 11.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            }
        }
    }
}
