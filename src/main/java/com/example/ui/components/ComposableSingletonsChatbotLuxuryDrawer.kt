/*
 * Holds ready-made composable lambdas for the chatbot drawer as properties of one object, so each
 * lambda is created once when the object initializes and callers reuse the same instance rather
 * than building a new one. They cover three icons, a new-chat row, and title, message and
 * button-label slots for a rename dialog and a delete dialog. The lambdas capture no parameters or
 * state, so their output depends only on the colour values they read.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the chatbot drawer. */
internal object `ComposableSingletons$ChatbotLuxuryDrawerKt` {
    /**
     * The contentDescription string is what accessibility services announce, and the icon is 19dp.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "\u062c\u0633\u062a\u062c\u0648 \u062f\u0631 \u06af\u0641\u062a\u06af\u0648\u0647\u0627",
            modifier = Modifier.size(19.dp),
            tint = GoldPrimary
        )
    }

    /**
     * This icon is 16dp, smaller than the 19dp search icon, and uses the secondary grey instead of
     * gold.
     */
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "\u067e\u0627\u06a9 \u06a9\u0631\u062f\u0646 \u0645\u062a\u0646",
            modifier = Modifier.size(16.dp),
            tint = TextSecondaryGrey
        )
    }

    /**
     * This icon is 15dp, the smallest of the three standalone icons.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBackIosNew,
            contentDescription = "\u0628\u0627\u0632\u06af\u0634\u062a",
            modifier = Modifier.size(15.dp),
            tint = GoldPrimary
        )
    }

    /**
     * Fills the available width with 14dp side padding and 10dp between its children.
     */
    val newChatRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip comes before the background, so the 14%-alpha gold fill is painted inside
            // the circle; swapping the two would paint a square.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(GoldPrimary.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                // An 18dp icon centred in the 28dp circle leaves 5dp of tint on each side.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "\u06af\u0641\u062a\u06af\u0648\u06cc \u062c\u062f\u06cc\u062f",
                    modifier = Modifier.size(18.dp),
                    tint = GoldPrimary
                )
            }
            // weight(1f) comes from the Row's scope and gives the text all width left after the
            // 28dp circle and the 10dp gap.
            Text(
                text = "\u06af\u0641\u062a\u06af\u0648\u06cc \u062c\u062f\u06cc\u062f",
                modifier = Modifier.weight(1f),
                color = TextWarmWhite,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * fillMaxWidth is needed for TextAlign.Right to have any effect, because without it the text
     * box is only as wide as the text; Right pins to the right edge in both layout directions,
     * unlike End.
     */
    val renameDialogTitle: @Composable () -> Unit = {
        Text(
            text = "\u062a\u063a\u06cc\u06cc\u0631 \u0646\u0627\u0645 \u06af\u0641\u062a\u06af\u0648",
            modifier = Modifier.fillMaxWidth(),
            color = IosGlassWhite,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons; with no colour set,
     * the text takes the button's content colour.
     */
    val renameSaveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0630\u062e\u06cc\u0631\u0647",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * An explicit grey overrides the button's content colour.
     */
    val renameCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0627\u0646\u0635\u0631\u0627\u0641",
            color = TextSecondaryGrey
        )
    }

    /**
     * Uses the same layout and right alignment as the rename title, but the coral red colour marks
     * the destructive action.
     */
    val deleteDialogTitle: @Composable () -> Unit = {
        Text(
            text = "\u062d\u0630\u0641 \u06af\u0641\u062a\u06af\u0648",
            modifier = Modifier.fillMaxWidth(),
            color = IosCoralRed,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right
        )
    }

    /**
     * A 22sp line height on 13sp text spaces out the wrapped lines, and 0.88 alpha dims the
     * message slightly below the title.
     */
    val deleteDialogMessage: @Composable () -> Unit = {
        Text(
            text = "\u0622\u06cc\u0627 \u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648 \u0627\u0637\u0645\u06cc\u0646\u0627\u0646 \u062f\u0627\u0631\u06cc\u062f\u061f \u062a\u0645\u0627\u0645\u06cc \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u0627\u06cc\u0646 \u06af\u0641\u062a\u06af\u0648 \u067e\u0627\u06a9\u0633\u0627\u0632\u06cc \u062e\u0648\u0627\u0647\u0646\u062f \u0634\u062f.",
            modifier = Modifier.fillMaxWidth(),
            color = IosGlassWhite.copy(alpha = 0.88f),
            fontSize = 13.sp,
            textAlign = TextAlign.Right,
            lineHeight = 22.sp
        )
    }

    /**
     * With no colour set, this label inherits the colour of whatever button hosts it.
     */
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u062d\u0630\u0641",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This has the same text and colour as renameCancelLabel, but is a separate instance.
     */
    val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u0627\u0646\u0635\u0631\u0627\u0641",
            color = TextSecondaryGrey
        )
    }
}
