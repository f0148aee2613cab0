/*
 * Handles progress, title and new-window requests for the checkout WebView, writing results into
 * Compose state owned by the caller. A new-window request is routed using the WebView's last hit
 * test, never by creating a second window. The target is sent to the deep link handler, dismissed,
 * loaded in place or handed to an external app.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.util.PaymentDeepLinkManager

internal class VakilinoCheckoutChromeClient(
    private val loadingProgress: MutableFloatState,
    private val isLoading: MutableState<Boolean>,
    private val currentTitle: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val ctx: Context
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Maps 0–100 to a fraction with a floor, so 3 gives 0.05 and 50 gives 0.5, and the bar
        // never looks empty.
        loadingProgress.floatValue = (newProgress / 100f).coerceIn(0.05f, 1f)
        if (newProgress >= 100) {
            isLoading.value = false
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // Blank titles and ones that look like a URL are skipped, so the previous title stays.
        if (!title.isNullOrBlank() && !title.startsWith("http")) {
            currentTitle.value = title
        }
    }

    // Routes the link that requested a new window instead of opening one
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        if (view == null) return false
        val hitTestResult = view.hitTestResult ?: return false
        // Without a hit target string there is nothing to route, so the request is refused.
        val data = hitTestResult.extra ?: return false
        val uri = runCatching { Uri.parse(data) }.getOrNull() ?: return false
        when {
            uri.scheme.equals("vakilino", ignoreCase = true) -> {
                val status = uri.getQueryParameter("status").orEmpty()
                val orderId = uri.getQueryParameter("order_id").orEmpty()
                // A cancel with no order id closes checkout; any other app-scheme link, including
                // a cancel carrying an order id, goes to the deep link manager.
                if (status.equals("cancel", ignoreCase = true) && orderId.isBlank()) {
                    onDismiss()
                } else {
                    PaymentDeepLinkManager.handleUri(uri)
                }
            }

            // Hosts accepted by isTrustedInAppHost load in the current WebView.
            isTrustedInAppHost(uri) -> view.loadUrl(uri.toString())
            else -> runCatching {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                ctx.startActivity(intent)
            }
        }
        // False tells the WebView that no window was created, so resultMsg is never sent.
        return false
    }
}
