/*
 * Pushes a WebView's load progress and page title into Compose state holders that the UI reads,
 * and sends window-open requests back into the same WebView. The loading flag is only lowered
 * here; QavaninWebViewClient.onPageStarted raises it again for each new load.
 */
package com.example.ui.components

import android.webkit.WebChromeClient
import android.webkit.WebView

class QavaninWebChromeClient(
    private val loadingProgressDelegate: androidx.compose.runtime.MutableIntState,
    private val isLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val pageTitleDelegate: androidx.compose.runtime.MutableState<String?>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        loadingProgressDelegate.intValue = newProgress
        // Reaching 100 ends loading here, even if onPageFinished has not fired yet; lower values
        // only move the progress number.
        if (newProgress >= 100) {
            isLoadingDelegate.value = false
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        if (!title.isNullOrBlank() && !title.startsWith("http")) {
            pageTitleDelegate.value = title
        }
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: android.os.Message?
    ): Boolean {
        // Redirect new tab/window requests (target="_blank") back into the popup's single WebView
        val url = view?.hitTestResult?.extra
        if (!url.isNullOrBlank()) {
            view?.loadUrl(url)
        }
        // Returning false tells WebView that no new window was created, so resultMsg is never sent
        // and the link opens only through the loadUrl call above.
        return false
    }
}
