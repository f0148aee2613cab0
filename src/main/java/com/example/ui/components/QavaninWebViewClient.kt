/*
 * Drives shared Compose state from page lifecycle events: the loading flag, the error message,
 * back/forward availability, the title and the WebView reference itself. onPageStarted clears any
 * old error and raises the loading flag, and a finished page, a main-frame failure or a renderer
 * crash lowers it. Back/forward flags are read again from the WebView at start, at finish and on
 * each history update, so navigation buttons follow redirects. A renderer crash destroys the view
 * and sets the shared reference to null, so the holder of that state must create a new WebView.
 */
package com.example.ui.components

import android.net.http.SslError
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.example.util.WebViewOptimizer

class QavaninWebViewClient(
    private val isLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val webErrorMessageDelegate: androidx.compose.runtime.MutableState<String?>,
    private val canGoBackDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val canGoForwardDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val pageTitleDelegate: androidx.compose.runtime.MutableState<String?>,
    private val webViewDelegate: androidx.compose.runtime.MutableState<WebView?>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoadingDelegate.value = true
        // Clears the message left by a previous failure, so a retry starts with no error; a later
        // error callback for this load sets it again.
        webErrorMessageDelegate.value = null
        
        // A null view gives false for both flags, because of the == true comparison.
        val canBack = view?.canGoBack() == true
        val canForward = view?.canGoForward() == true
        canGoBackDelegate.value = canBack
        canGoForwardDelegate.value = canForward
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isLoadingDelegate.value = false
        
        val canBack = view?.canGoBack() == true
        val canForward = view?.canGoForward() == true
        canGoBackDelegate.value = canBack
        canGoForwardDelegate.value = canForward

        // Use the page title unless it is blank or just a URL
        val pageTitle = view?.title
        if (!pageTitle.isNullOrBlank() && !pageTitle.startsWith("http")) {
            pageTitleDelegate.value = pageTitle
        }

        // Safely commit pending cookies to disk storage
        WebViewOptimizer.flushCookiesQuietly()

        // Disable new tabs/windows behavior (target=_blank) inside single WebView
        view?.evaluateJavascript(
            """
            (function() {
                try {
                    document.querySelectorAll('a[target="_blank"]').forEach(function(a) {
                        a.setAttribute('target', '_self');
                    });
                    window.open = function(openUrl) {
                        if (openUrl) { window.location.href = openUrl; }
                        return window;
                    };
                } catch (e) {}
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Runs whenever WebView records a visited-history entry, reloads included, so the flags stay
     * current between page starts and finishes.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val canBack = view?.canGoBack() == true
        val canForward = view?.canGoForward() == true
        canGoBackDelegate.value = canBack
        canGoForwardDelegate.value = canForward

        // Safely commit any updated cookies
        WebViewOptimizer.flushCookiesQuietly()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request with no URL or no scheme returns false, which lets WebView load it normally.
        val urlStr = request?.url?.scheme?.lowercase() ?: return false
        // Block every scheme other than http, https, about, blob and data from loading in the WebView
        if (urlStr != "http" && urlStr != "https" && urlStr != "about" && urlStr != "blob" && urlStr != "data") {
            // Returning true makes WebView skip the request, and nothing here opens it elsewhere;
            // for example, a mailto: or tel: link is simply dropped.
            return true
        }
        return false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main frame loading failures are shown to the user
        if (request?.isForMainFrame == true) {
            isLoadingDelegate.value = false
            webErrorMessageDelegate.value = "امکان برقراری ارتباط با سامانه قوانین وجود ندارد. لطفاً اتصال اینترنت خود را بررسی کرده و دوباره تلاش کنید."
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        // A missing response counts as status 0, which fails the >= 500 test. So only a main-frame
        // server error such as 503 shows a message, and a 404 sets nothing here.
        val statusCode = errorResponse?.statusCode ?: 0
        if (request?.isForMainFrame == true && statusCode >= 500) {
            isLoadingDelegate.value = false
            webErrorMessageDelegate.value = "سرور سامانه قوانین موقتاً پاسخ نداد (کد $statusCode). لطفاً لحظاتی بعد دوباره تلاش کنید."
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Strict SSL policy: never proceed on certificate errors
        Log.w("QavaninPopupDialog", "SSL certificate error for ${error?.url}; cancelling connection.")
        handler?.cancel()
    }

    /**
     * Returning true tells the system the app has handled the renderer's death, so the app process
     * is not killed; the dead view can't be reused, so it is destroyed and the shared reference is
     * cleared.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // didCrash() is false when the system killed the renderer to reclaim memory; a null detail
        // is logged as true.
        Log.e("QavaninPopupDialog", "Qavanin WebView renderer process crashed (didCrash=${detail?.didCrash() ?: true}). Handling safely.")
        WebViewOptimizer.safelyDestroy(view, true)
        webViewDelegate.value = null
        isLoadingDelegate.value = false
        webErrorMessageDelegate.value = "موتور مرورگر با خطای موقت مواجه شد. لطفاً روی «تلاش مجدد» بزنید."
        return true
    }
}
