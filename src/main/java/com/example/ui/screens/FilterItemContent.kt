/*
 * Draws one entry of a filter picker as a clickable column: a round icon badge above a one-line
 * label. The filter is looked up by index in the list given at construction. Each colour, shadow
 * and font weight switches between selected and unselected styles by comparing that filter with
 * the selected one. A tap reports the filter through the callback. This class only reads the
 * selection and never changes it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.model.ScannerFilter
import com.example.ui.theme.GoldAccent

internal class FilterItemContent(
    private val items: List<ScannerFilter>,
    private val selectedFilter: ScannerFilter,
    private val onFilterSelected: (ScannerFilter) -> Unit
) {
    /**
     * Takes a LazyItemScope so it can serve as lazy-list item content, but only the index is used.
     * An index outside items throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // Selection is tested with ==, so any entry equal to selectedFilter is drawn in the
        // selected style.
        val isSelected = selectedFilter == filter
        // The fixed 72 dp width gives every entry the same slot, and the whole column, label
        // included, is the tap target. Shadow comes before background in the modifier chain, so a
        // selected badge's 8 dp gold glow lies under its fill. An unselected badge has 0 dp
        // elevation and no glow.
        Column(
            modifier = Modifier
                .width(72.dp)
                .clickable { onFilterSelected(filter) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Filter icon circle
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .shadow(
                        elevation = if (isSelected) 8.dp else 0.dp,
                        shape = CircleShape,
                        spotColor = GoldAccent
                    )
                    .background(
                        color = if (isSelected) GoldAccent else Color(0xFF222222),
                        shape = CircleShape
                    )
                    .border(
                        width = 1.5.dp,
                        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.15f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Every filter uses this same icon, so only colours and the label tell entries
                // apart. It is decorative, with no content description.
                Icon(
                    imageVector = Icons.Default.AutoAwesome,
                    contentDescription = null,
                    tint = if (isSelected) Color.Black else GoldAccent,
                    modifier = Modifier.size(20.dp)
                )
            }
            
            // Below this gap the label shows titleFa on one line, so a long title is cut off at
            // the 72 dp width.
            Spacer(modifier = Modifier.height(4.dp))
            
            // Mode label
            Text(
                text = filter.titleFa,
                color = if (isSelected) GoldAccent else Color.White.copy(alpha = 0.7f),
                fontSize = 10.sp,
                fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
