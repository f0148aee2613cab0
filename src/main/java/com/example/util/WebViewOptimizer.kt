/*
 * Prepares Android WebViews with a one-time background start of the WebView provider, throttled
 * DNS lookups for HTTPS hosts, a settings preset with a rewritten user agent, and teardown that
 * runs on the main thread. Startup and DNS lookups share one single-thread executor, so a slow
 * lookup queues behind earlier work. A per-host timestamp map throttles lookups, and a weak set of
 * destroyed WebViews keeps teardown to once per instance. Under Robolectric, warmup and prefetch
 * are skipped and destroy runs synchronously.
 */
package com.example.util

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewOutcomeReceiver
import androidx.webkit.WebViewStartUpConfig
import androidx.webkit.WebViewStartUpResult
import androidx.webkit.WebViewStartupException
import java.net.InetAddress
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object WebViewOptimizer {

    private const val TAG = "WebViewOptimizer"
    private const val FALLBACK_CHROME_UA = "Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/136.0.0.0 Mobile Safari/537.36"

    /**
     * Set by the first warmUpAsync call and never reset, so later calls return even if that first
     * attempt found no WebView package or threw.
     */
    private val isStartupTriggered = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val startupExecutor by lazy { Executors.newSingleThreadExecutor() }

    /**
     * Maps a lowercased host to the millisecond time its last lookup was scheduled; entries are
     * never removed.
     */
    private val dnsCacheTimestamps = ConcurrentHashMap<String, Long>()
    private const val DNS_WARMUP_TTL_MS = 60_000L

    private val isRobolectricEnvironment: Boolean
        get() = Build.FINGERPRINT.contains("robolectric", ignoreCase = true) ||
                Build.HARDWARE.contains("robolectric", ignoreCase = true)

    /**
     * Weak keys let destroyed WebViews be garbage-collected while still blocking a second
     * teardown; the synchronized wrapper allows add from any thread.
     */
    private val destroyedWebViews = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<WebView, Boolean>()))

    /**
     * Async WebView startup warmup without running UI-thread startup tasks.
     */
    fun warmUpAsync(context: Context) {
        if (isRobolectricEnvironment) return
        // compareAndSet lets only one caller through, even when several threads call at once.
        if (!isStartupTriggered.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        try {
            if (WebViewCompat.getCurrentWebViewPackage(appContext) == null) {
                Log.w(TAG, "No system WebView package found; skipping startup warmup.")
                return
            }
            // Startup work runs on startupExecutor; the result is ignored and errors are only
            // logged.
            val config = WebViewStartUpConfig.Builder(startupExecutor)
                .setShouldRunUiThreadStartUpTasks(false)
                .build()
            WebViewCompat.startUpWebView(appContext, config, object : WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> {
                override fun onResult(result: WebViewStartUpResult) {}
                override fun onError(error: WebViewStartupException) {
                    Log.w(TAG, "Async WebView classloader warmup warning: ${error.message}")
                }
            })
        } catch (throwable: Throwable) {
            Log.w(TAG, "WebView warmup skipped: ${throwable.message}")
        }
    }

    /**
     * Silent DNS resolution of the URL's host, at most once per TTL window.
     */
    fun preconnectOrigin(url: String) {
        if (isRobolectricEnvironment || url.isBlank()) return
        // Plain http and other schemes get no prefetch.
        if (!url.startsWith("https://")) return
        val host = runCatching { Uri.parse(url).host?.trim()?.lowercase(Locale.ROOT) }.getOrNull()
        if (host.isNullOrBlank()) return
        val now = System.currentTimeMillis()
        val last = dnsCacheTimestamps[host] ?: 0L
        // A host never seen reads 0 and passes; with a lookup at 10_000, a call at 50_000 gives
        // 40_000 < 60_000 and returns, while one at 70_000 proceeds.
        if (now - last < DNS_WARMUP_TTL_MS) return
        dnsCacheTimestamps[host] = now
        startupExecutor.execute {
            // The resolved addresses are discarded and failures swallowed; only the act of
            // resolving matters here.
            runCatching { InetAddress.getAllByName(host) }
        }
    }

    /**
     * Removes the WebView-specific "; wv" marker and "Version/4.0 " token, falling back to a Chrome UA.
     */
    fun buildCleanModernUserAgent(defaultUa: String?, appSuffix: String? = null): String {
        // Example: "(Linux; Android 14; K; wv) AppleWebKit/537.36 Version/4.0 Chrome/..." becomes
        // "(Linux; Android 14; K) AppleWebKit/537.36 Chrome/...".
        val base = if (!defaultUa.isNullOrBlank()) {
            defaultUa
                .replace("; wv)", ")", ignoreCase = false)
                .replace("; wv;", ";", ignoreCase = false)
                .replace("Version/4.0 ", "", ignoreCase = false)
                .replace(Regex("\\s{2,}"), " ")
                .trim()
        } else {
            FALLBACK_CHROME_UA
        }
        if (appSuffix.isNullOrBlank()) return base
        // The suffix is appended only if absent, so rewriting an already rewritten string does not
        // stack suffixes.
        return if (base.contains(appSuffix)) base else "$base $appSuffix"
    }

    /**
     * Modern WebView settings and compatibility (3rd-party cookies) configuration.
     */
    fun configureModernWebView(
        webView: WebView,
        appUserAgentSuffix: String? = null,
        allowContentAccess: Boolean = true,
        mixedContentMode: Int = WebSettings.MIXED_CONTENT_NEVER_ALLOW,
        supportMultipleWindows: Boolean = false,
        backgroundColor: Int = Color.WHITE
    ) {
        webView.setBackgroundColor(backgroundColor)
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.isScrollbarFadingEnabled = true

        // A CookieManager failure is ignored, so the settings below are still applied.
        runCatching {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
            }
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.allowFileAccess = false
        settings.allowContentAccess = allowContentAccess
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(supportMultipleWindows)
        settings.mixedContentMode = mixedContentMode
        // Rewrites the WebView's current user agent; a second configure call leaves it unchanged
        // because the markers are already gone and the suffix is already present.
        settings.userAgentString = buildCleanModernUserAgent(settings.userAgentString, appUserAgentSuffix)
    }

    fun flushCookiesQuietly() {
        runCatching {
            CookieManager.getInstance().flush()
        }
    }

    fun safelyDestroy(webView: WebView?, rendererAlreadyGone: Boolean = false) {
        if (webView == null) return
        // add returns false for an instance already queued or destroyed, so repeated calls do
        // nothing.
        if (!destroyedWebViews.add(webView)) return
        val destroyRunnable = Runnable {
            runCatching {
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.setOnTouchListener(null)
                webView.setOnScrollChangeListener(null)
                // For a WebView whose renderer is reported gone, the stop and pause calls are
                // skipped.
                if (!rendererAlreadyGone) {
                    webView.stopLoading()
                    webView.onPause()
                }
                webView.removeAllViews()
                // Destroys at once when the renderer is gone or under tests; otherwise destroy is
                // posted to a later main-loop turn, after the removal and stop calls above have
                // run.
                if (rendererAlreadyGone || isRobolectricEnvironment) {
                    webView.destroy()
                } else {
                    mainHandler.post { runCatching { webView.destroy() } }
                }
            }
        }
        // Runs inline on the main thread and posts otherwise, so every view call happens on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            destroyRunnable.run()
        } else {
            mainHandler.post(destroyRunnable)
        }
    }
}
