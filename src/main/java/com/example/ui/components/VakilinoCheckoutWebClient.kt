/*
 * Drives the checkout WebView's page lifecycle and turns payment gateway returns into in-app deep
 * links. Page start and finish update the shared loading, error, title and origin state and pass
 * the access token to the page. Finished URLs that look like gateway results are parsed and
 * forwarded with a normalized status. App-scheme navigation is consumed here, isTrustedInAppHost
 * URLs stay in the WebView and everything else opens externally.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.example.util.PaymentDeepLinkManager
import com.example.util.WebViewOptimizer

import java.util.concurrent.atomic.AtomicBoolean

internal class VakilinoCheckoutWebClient(
    private val isCurrentOriginTrusted: AtomicBoolean,
    private val isLoading: MutableState<Boolean>,
    private val loadingProgress: MutableFloatState,
    private val webErrorMessage: MutableState<String?>,
    private val currentAccessToken: MutableState<String>,
    private val currentTitle: MutableState<String?>,
    private val activePendingOrderId: MutableState<String?>,
    private val webViewInstance: MutableState<WebView?>,
    private val onDismiss: () -> Unit,
    private val ctx: Context
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        loadingProgress.floatValue = 0.12f
        webErrorMessage.value = null
        // Recomputed on both start and finish, so after a redirect the flag reflects the page
        // actually shown.
        isCurrentOriginTrusted.set(isTrustedVakilinoUrl(url))
        // Injection is repeated on finish with the token value current at that moment.
        injectTokenIntoWebStorage(currentAccessToken, view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        loadingProgress.floatValue = 1f
        isCurrentOriginTrusted.set(isTrustedVakilinoUrl(url))
        injectTokenIntoWebStorage(currentAccessToken, view, url)
        // Falls back to a fixed title when the page has none or only a blank one.
        currentTitle.value = view?.title?.takeIf { it.isNotBlank() } ?: "خرید اشتراک وکیلینو"

        WebViewOptimizer.flushCookiesQuietly()

        // Detect payment gateway results and forward them as an in-app deep link
        if (url != null && (url.contains("/wp-json/vakilino/v1/payment/callback") || 
                            url.contains("Status=", ignoreCase = true) || 
                            url.contains("payment_status=", ignoreCase = true) || 
                            url.contains("order_id=", ignoreCase = true))) {
            try {
                val uri = Uri.parse(url)
                // Without order_id in the URL, the id stored by savePendingOrderForCheckout is
                // used.
                val orderId = uri.getQueryParameter("order_id") ?: activePendingOrderId.value
                // Keys are tried in this order, so Status wins over status and payment_status; if
                // none is present the status is empty.
                val status = uri.getQueryParameter("Status")
                    ?: uri.getQueryParameter("status")
                    ?: uri.getQueryParameter("payment_status")
                    ?: ""

                if (!orderId.isNullOrBlank()) {
                    val isCallback = url.contains("/wp-json/vakilino/v1/payment/callback")
                    // Matching ignores case, so PAID and ok both count as success.
                    val isSuccess =
                        status.equals("OK", true) || 
                        status.equals("success", true) || 
                        status.equals("paid", true)
                    // Outside the callback endpoint only successful results are forwarded
                    if (isCallback || isSuccess) {
                        // Example: Status=NOK on the callback endpoint is forwarded as failed,
                        // while status=failed on any other URL is dropped.
                        val statusParam = if (isSuccess) "success" else "failed"
                        val deepLinkUri =
                            Uri.parse("vakilino://payment-result?order_id=${Uri.encode(orderId)}&status=$statusParam")
                        PaymentDeepLinkManager.handleUri(deepLinkUri)
                    }
                }
            } catch (e: Exception) {
                // Parse problems only log a warning; the loaded page is left as it is.
                Log.w("VakilinoCheckoutWeb", "Callback URL inspection warning: ${e.message}")
            }
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // Cookies are also flushed on every history update, not only when a page finishes.
        WebViewOptimizer.flushCookiesQuietly()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // Subresource failures are ignored; only a main-frame failure stops loading and shows the
        // message.
        if (request?.isForMainFrame == true) {
            isLoading.value = false
            webErrorMessage.value = "خطا در بارگذاری صفحه اشتراک. لطفاً اتصال اینترنت خود را بررسی کرده و مجدداً تلاش کنید."
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        Log.w("VakilinoCheckoutWeb", "SSL error on checkout WebView (${error?.url}); cancelling request.")
        // Every certificate error cancels the request; there is no path that proceeds.
        handler?.cancel()
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // didCrash defaults to true and priority to -1 when the detail is null or the API level is
        // too low.
        Log.e(
            "VakilinoCheckoutWeb",
            "Chromium renderer process exited (didCrash=${detail?.didCrash() ?: true}, " +
                "priority=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.rendererPriorityAtExit() ?: -1 else -1}). " +
                "Preventing host crash."
        )
        // The dead WebView is destroyed and its shared reference cleared, since a WebView cannot
        // be used after its renderer is gone.
        WebViewOptimizer.safelyDestroy(view, true)
        webViewInstance.value = null
        isLoading.value = false
        webErrorMessage.value =
            "محیط پردازش مرورگر متوقف شد (Renderer crash). لطفاً برای بارگذاری مجدد روی «تلاش مجدد» بزنید."
        // Returning true reports the loss as handled, so Android does not kill the app process.
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // With no request URL, the WebView loads normally.
        val uri = request?.url ?: return false
        val urlString = uri.toString()

        return when {
            uri.scheme.equals("vakilino", ignoreCase = true) -> {
                val status = uri.getQueryParameter("status").orEmpty()
                val orderId = uri.getQueryParameter("order_id").orEmpty()
                if (status.equals("cancel", ignoreCase = true) && orderId.isBlank()) {
                    onDismiss()
                } else {
                    PaymentDeepLinkManager.handleUri(uri)
                }
                // App-scheme links are always consumed, never loaded by the WebView.
                true
            }

            // False lets the WebView itself load hosts accepted by isTrustedInAppHost.
            isTrustedInAppHost(uri) -> false

            else -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    ctx.startActivity(intent)
                } catch (e: Exception) {
                    Log.e("VakilinoCheckoutWeb", "Failed to launch external URL: $urlString", e)
                }
                // Returns true even when the launch fails, so the WebView never loads the external
                // URL.
                true
            }
        }
    }
}
