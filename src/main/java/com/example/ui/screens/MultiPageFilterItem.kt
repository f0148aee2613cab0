/*
 * Draws one round filter button with its label for the multi-page scanner editor and applies that
 * filter when tapped. A tap either sets the filter on every page in the given snapshot or only on
 * the current page, depending on the shared toggle passed in. Selection is shown only when the
 * current page's filter equals this item, so with no current page the button never looks selected.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.ScannedDocumentPage
import com.example.model.ScannerFilter
import com.example.ui.theme.GoldAccent

@Composable
fun MultiPageFilterItem(
    item: ScannerFilter,
    currentPage: ScannedDocumentPage?,
    pagesSnapshot: List<ScannedDocumentPage>,
    applyFilterToAllPages: MutableState<Boolean>
) {
    // A null currentPage yields null here, which never equals a filter, so the button stays
    // unselected.
    val isSelected = currentPage?.filter == item
    // Applies the filter either to every page or only to the page being edited
    val onItemClick = remember(currentPage, item, pagesSnapshot) {
        {
            // The toggle's value is read at tap time rather than captured, so flipping it takes
            // effect without rebuilding the remembered lambda.
            if (applyFilterToAllPages.value) {
                // Only pages in this snapshot list are changed; a page missing from the list keeps
                // its old filter.
                pagesSnapshot.forEach { p -> p.filter = item }
            } else {
                // With no current page, this safe call leaves everything unchanged.
                currentPage?.filter = item
            }
        }
    }
    // The fixed 70 dp width keeps every button the same size in a row.
    Column(
        modifier = Modifier
            .width(70.dp)
            .clickable(onClick = onItemClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Shadow, fill, border and icon tint all switch on isSelected, so selected and unselected
        // styles stay in step.
        Box(
            modifier = Modifier
                .size(44.dp)
                .shadow(
                    elevation = if (isSelected) 8.dp else 0.dp,
                    shape = CircleShape,
                    spotColor = GoldAccent
                )
                .background(if (isSelected) GoldAccent else Color(0xFF1E1E1E), CircleShape)
                .border(1.5.dp, if (isSelected) Color.White else Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isSelected) Color.Black else GoldAccent
            )
        }
        
        Spacer(modifier = Modifier.height(4.dp))
        
        // The label is limited to one line so a long title cannot make this button taller than its
        // neighbours.
        Text(
            text = item.titleFa,
            color = if (isSelected) GoldAccent else Color.White.copy(alpha = 0.6f),
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}
