/*
 * When the effect is disposed, hands the held WebView to WebViewOptimizer.safelyDestroy, then
 * clears the shared state.
 */
package com.example

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.example.util.WebViewOptimizer

internal class AdliranWebViewDisposable(
    private val adliranWebView: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        WebViewOptimizer.safelyDestroy(adliranWebView.value)
        // Clearing stops later readers from getting the destroyed view.
        adliranWebView.value = null
    }
}
