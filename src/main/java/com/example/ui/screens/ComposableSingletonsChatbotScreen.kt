/*
 * Holds ready-made composable lambdas for the chatbot screen's icons, loading indicators and one
 * text label. Each one is created once as a property of a singleton object, so callers can pass
 * the same lambda instance as a slot argument on every recomposition. Every lambda takes no
 * parameters except assistantLoadingItem, which runs in LazyItemScope. Sizes, tints and the
 * Persian accessibility descriptions are fixed inside each lambda, and callers cannot change them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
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

internal object ComposableSingletonsChatbotScreen {
    /**
     * The GoldAccent tint is shared with the attachment and zoom icons, and the 20.dp size matches
     * newChatIcon, addAttachmentIcon and closeIcon.
     */
    val historyIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Menu,
            contentDescription = "تاریخچه گفتگوها",
            modifier = Modifier.size(20.dp),
            tint = GoldAccent
        )
    }

    /**
     * This uses the same Add vector as addAttachmentIcon, so only its content description and
     * 80%-opaque white tint set it apart.
     */
    val newChatIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "گفتگوی جدید",
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.8f)
        )
    }

    /**
     * At 12.dp this is the smallest icon here, and it is drawn in fully opaque white.
     */
    val clearIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "حذف عکس",
            modifier = Modifier.size(12.dp),
            tint = Color.White
        )
    }

    val addAttachmentIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "افزودن عکس یا سند",
            modifier = Modifier.size(20.dp),
            tint = GoldAccent
        )
    }

    /**
     * The glyph sits in a centered Box, so it stays centered if the caller's slot forces more room
     * than 16.dp.
     */
    val zoomInBox: @Composable (() -> Unit) = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.ZoomIn,
                contentDescription = "بزرگ‌نمایی تصویر",
                modifier = Modifier.size(16.dp),
                tint = GoldAccent
            )
        }
    }

    /**
     * copyIcon and shareIcon share the 16.dp size and 60%-opaque white tint, so they render as a
     * matching dimmed pair.
     */
    val copyIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.ContentCopy,
            contentDescription = "کپی متن",
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.6f)
        )
    }

    val shareIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Share,
            contentDescription = "اشتراک‌گذاری",
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.6f)
        )
    }

    val closeIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "بستن پیش‌نمایش تصویر",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed directly as a lazy list item's
     * content, and its body does not use that receiver.
     */
    val assistantLoadingItem: @Composable (LazyItemScope.() -> Unit) = {
        AssistantLoadingIndicator()
    }

    /**
     * The padding adds 28.dp of width and 20.dp of height around the dots.
     */
    val typingIndicatorBox: @Composable (() -> Unit) = {
        Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
            ThreeDotsLoading(color = GoldAccent)
        }
    }

    /**
     * The padding adds 28.dp of width and 12.dp of height around the bold 12.sp gold text.
     */
    val brandNameText: @Composable (() -> Unit) = {
        Text(
            text = "بازنشانی بزرگ‌نمایی",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = GoldAccent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
