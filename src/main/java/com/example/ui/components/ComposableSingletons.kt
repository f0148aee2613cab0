/*
 * Holds prebuilt composable lambdas for the icons and hint text drawn by attachment viewer
 * controls, so each one is created once as a value instead of as a new lambda at every call site.
 * Each lambda fixes its own glyph, accessibility label, size and tint. Callers pass them as slot
 * content, such as a button's icon or a text field's placeholder.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TextDecrease
import androidx.compose.material.icons.filled.TextIncrease
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons {
    object CaseAttachmentViewersKt {
        /**
         * Positional arguments follow material3 Icon's order: vector, content description read by
         * accessibility services, modifier, then tint.
         */
        internal val editIcon18: @Composable () -> Unit = {
            Icon(Icons.Filled.Edit, "تغییر نام", Modifier.size(18.dp), ViewerGold)
        }

        internal val closeIcon20: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "بستن", Modifier.size(20.dp), Color.White)
        }

        /**
         * The replay and forward icons use 24.dp, the largest size here, while the other icons use
         * 17 to 20.dp.
         */
        internal val replay10Icon: @Composable () -> Unit = {
            Icon(Icons.Filled.Replay10, "۱۰ ثانیه عقب", Modifier.size(24.dp), Color.White)
        }

        internal val forward10Icon: @Composable () -> Unit = {
            Icon(Icons.Filled.Forward10, "۱۰ ثانیه جلو", Modifier.size(24.dp), Color.White)
        }

        internal val zoomOutIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.ZoomOut, "کوچک‌نمایی", Modifier.size(18.dp), Color.White)
        }

        internal val zoomInIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.ZoomIn, "بزرگ‌نمایی", Modifier.size(18.dp), ViewerGold)
        }

        /**
         * Same glyph, label, size and tint as editNameIcon. They are separate values, so a change
         * to one does not reach the other.
         */
        internal val editIconSmall: @Composable () -> Unit = {
            Icon(Icons.Filled.Edit, "تغییر نام", Modifier.size(17.dp), ViewerGold)
        }

        internal val closeIconLarge: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "بستن", Modifier.size(19.dp), Color.White)
        }

        internal val textDecreaseIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.TextDecrease, "کوچک‌تر کردن متن", Modifier.size(18.dp), Color.White)
        }

        internal val textIncreaseIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.TextIncrease, "بزرگ‌تر کردن متن", Modifier.size(18.dp), ViewerGold)
        }

        internal val contentCopyIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.ContentCopy, "کپی متن", Modifier.size(17.dp), ViewerGold)
        }

        internal val editNameIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Edit, "تغییر نام", Modifier.size(17.dp), ViewerGold)
        }

        /**
         * Same as closeIconLarge; the 19.dp close icons differ from closeIcon20 only in size.
         */
        internal val closeIconOther: @Composable () -> Unit = {
            Icon(Icons.Filled.Close, "بستن", Modifier.size(19.dp), Color.White)
        }

        /**
         * Placeholder text for the search field, drawn at 12.sp in ViewerTextGray.
         */
        internal val searchHintText: @Composable () -> Unit = {
            Text("جستجو در متن سند...", color = ViewerTextGray, fontSize = 12.sp)
        }

        /**
         * A null content description marks the search glyph as decorative, so accessibility
         * services skip it.
         */
        internal val searchIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Search, null, Modifier.size(18.dp), ViewerGold)
        }

        /**
         * Tinted ViewerTextGray like the hint text, unlike the gold search glyph.
         */
        internal val clearIcon: @Composable () -> Unit = {
            Icon(Icons.Filled.Clear, "پاک کردن", Modifier.size(18.dp), ViewerTextGray)
        }
    }
}
