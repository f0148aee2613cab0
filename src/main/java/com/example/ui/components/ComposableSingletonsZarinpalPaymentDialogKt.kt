/*
 * Holds fixed Compose content lambdas, each with a RowScope receiver so it can fill a button's
 * content slot. Each draws one styled Text; recheckButtonContent also draws an icon and a spacer
 * before its text. Because they are vals on an object, each lambda is built once and the same
 * instance is reused on every call, with no shared state and no required call order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Button contents shared by the Zarinpal payment dialog.
internal object `ComposableSingletons$ZarinpalPaymentDialogKt` {
    internal val goToGatewayLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "انتقال به زرین‌پال",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    /**
     * With no colour given, this Text takes LocalContentColor from whatever the caller provides
     * around it, such as a button's content colour.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "انصراف",
            fontSize = 13.sp,
        )
    }
    internal val checkPaymentStatusLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "بررسی و استعلام وضعیت پرداخت",
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    internal val reopenGatewayLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "باز کردن مجدد صفحه درگاه",
            fontSize = 12.sp,
        )
    }
    /**
     * Opaque white scaled to 0.6 alpha draws this label dimmer than full-white text.
     */
    internal val closeAndCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن و انصراف",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
        )
    }
    /**
     * Lays out a 16dp icon, a 6dp gap, then the label in the row. The icon's null
     * contentDescription leaves the text as the only accessible label.
     */
    internal val recheckButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Black,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "استعلام مجدد",
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
    /**
     * Same text as closeLabel, but forced onto one unwrapped line, whereas closeLabel may wrap.
     */
    internal val successCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن",
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ورود به اپ نمونه",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "تلاش مجدد",
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن",
            fontSize = 13.sp,
        )
    }
}
