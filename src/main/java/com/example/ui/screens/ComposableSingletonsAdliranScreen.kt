/*
 * Keeps ready-made composable lambdas as fields of one object, so each is built once and then
 * shared: three bold Text labels and a preview that renders AdliranScreen.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsAdliranScreen {
    /**
     * The RowScope receiver matches the content slot of a Material3 Button, so these labels can be
     * passed straight in as button content.
     */
    internal val retryButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("تلاش مجدد", fontWeight = FontWeight.Bold)
    }
    internal val proceedButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("ادامه و باز کردن", fontWeight = FontWeight.Bold)
    }
    internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("انصراف", fontWeight = FontWeight.Bold)
    }
    /**
     * Preview render with no kept WebView; all callbacks are no-ops.
     */
    internal val adliranScreenPreview: @Composable () -> Unit = {
        AdliranScreen(onBack = {}, view = null, onWebViewCreated = {})
    }
}
