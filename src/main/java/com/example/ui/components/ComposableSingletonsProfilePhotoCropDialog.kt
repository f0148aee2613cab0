/*
 * Holds the fixed composable content for a photo crop dialog's controls, each stored once as an
 * object property so every use shares one lambda instance. The five icon lambdas take no receiver.
 * The two label lambdas run in RowScope, which matches a button's content slot. No state is
 * shared, so they can be used in any order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.GoldAccent

/**
 * Extracted composable lambdas for [ProfilePhotoCropDialog].
 */
internal object ComposableSingletonsProfilePhotoCropDialog {

    /**
     * White at 0.7 alpha keeps the close control visible but quieter than the gold-tinted zoom and
     * rotate icons.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "بستن",
            tint = Color.White.copy(alpha = 0.7f)
        )
    }

    val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.RemoveCircleOutline,
            contentDescription = "کوچک‌نمایی",
            tint = GoldAccent
        )
    }

    val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircleOutline,
            contentDescription = "بزرگ‌نمایی",
            tint = GoldAccent
        )
    }

    /**
     * The auto-mirrored icon is flipped horizontally by Compose when the layout direction is
     * right-to-left.
     */
    val rotateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.RotateRight,
            contentDescription = "چرخش ۹۰ درجه",
            tint = GoldAccent
        )
    }

    /**
     * At 0.6 alpha, the reset icon is the dimmest control.
     */
    val restartIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.RestartAlt,
            contentDescription = "تنظیم مجدد",
            tint = Color.White.copy(alpha = 0.6f)
        )
    }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف", fontWeight = FontWeight.Bold)
    }

    /**
     * The check icon has a null contentDescription because the text beside it already names the
     * action. softWrap false with maxLines 1 keeps the label on one line in a narrow button.
     */
    val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("تأیید", fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
    }
}
