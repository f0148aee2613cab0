/*
 * Holds reusable Compose lambdas for a checkout dialog: two icons, two button labels, and an
 * overlay that dims the screen and shows a card with a spinner and two lines of text while a
 * payment is verified. The overlay passes verifyingPaymentCardContent as its Card's content, so
 * those two are used together. Each lambda's receiver type (RowScope, ColumnScope,
 * AnimatedVisibilityScope) limits it to a slot that supplies that scope.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.GoldAccent

// Shared composable lambdas used by the checkout web view dialog.
@Suppress("unused")
internal object `ComposableSingletons$VakilinoCheckoutWebViewDialogKt` {
    /**
     * The string argument is the content description that accessibility services read, and the
     * icon is 20.dp and white.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "بستن پنجره خرید",
            Modifier.size(20.dp),
            Color.White
        )
    }

    /**
     * Tinted with GoldAccent rather than white, unlike the close icon.
     */
    internal val reloadIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            "بارگذاری مجدد",
            Modifier.size(18.dp),
            GoldAccent
        )
    }

    /**
     * The RowScope receiver fits a Button-style content slot, and the label is bold.
     */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "تلاش مجدد",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Unlike retryButtonLabel, this sets a white color explicitly and keeps the normal weight.
     */
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("بستن", color = Color.White) }

    /**
     * The ColumnScope receiver matches Card's content parameter. The inner Column pads 24.dp and
     * centers its children with 16.dp between them.
     */
    internal val verifyingPaymentCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier.padding(24.dp),
            Arrangement.spacedBy(16.dp),
            Alignment.CenterHorizontally
        ) { 
            // No progress value is given, so the spinner is indeterminate.
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = GoldAccent,
                strokeWidth = 3.dp
            )
            Text(
                "در حال تایید پرداخت از سرور...",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // The 0xFF alpha byte makes this subtitle color fully opaque, and it is smaller and
            // dimmer than the white title.
            Text(
                "لطفاً چند لحظه شکیبا باشید.",
                color = Color(0xFFA0A0AB),
                fontSize = 12.sp
            )
        }
    }

    /**
     * Black at 0.78 alpha over the full size hides most of what lies behind while verification
     * runs. The AnimatedVisibilityScope receiver means this lambda must be AnimatedVisibility
     * content.
     */
    internal val verifyingPaymentOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(0.78f)),
            Alignment.Center
        ) { 
            // The padding comes before the border, so the outline follows the card's edge rather
            // than the outer margin. Both use the same 16.dp corners.
            Card(
                modifier = Modifier.padding(24.dp).border(
                    1.dp,
                    GoldAccent.copy(0.4f),
                    RoundedCornerShape(16.dp)
                ),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF16161C)),
                content = verifyingPaymentCardContent
            )
        }
    }
}
