package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Held once as object fields, so every recomposition passes the same lambda instance.
 */
object ComposableSingletonsAdliranScreen {
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = {
        Text("تلاش مجدد", fontWeight = FontWeight.Bold)
    }
    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        Text("ادامه و باز کردن", fontWeight = FontWeight.Bold)
    }
    internal val `lambda-3`: @Composable (RowScope.() -> Unit) = {
        Text("انصراف", fontWeight = FontWeight.Bold)
    }
    /**
     * Preview render with no kept WebView; all callbacks are no-ops.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        AdliranScreen(onBack = {}, view = null, onWebViewCreated = {})
    }
}
