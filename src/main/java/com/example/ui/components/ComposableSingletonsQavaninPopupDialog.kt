/*
 * Provides reusable composable content for a popup dialog: a white 20 dp close icon, an 18 dp
 * refresh icon tinted GoldChampagne, and a bold retry label. Each is built once as an object
 * property, so every use shares one lambda instance.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Extracted composable lambdas.
 */
internal object ComposableSingletonsQavaninPopupDialog {

    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "بستن صفحه",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "بارگذاری مجدد",
            modifier = Modifier.size(18.dp),
            tint = GoldChampagne
        )
    }

    /**
     * The RowScope receiver lets this lambda be passed directly as a button's content slot.
     */
    val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("تلاش مجدد", fontWeight = FontWeight.Bold)
    }
}
