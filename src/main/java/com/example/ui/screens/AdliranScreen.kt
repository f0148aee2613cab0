/*
 * Shows the judicial portal in a full-screen WebView held to its own HTTPS hosts, with overlays
 * for a crashed renderer, a certificate prompt, a load bar and floating refresh and back buttons.
 * The remembered WebViewClient and WebChromeClient write Compose state (webViewInstance,
 * isOffline, sslErrorHandler, isLoading, loadProgress), and the overlays read that state, so
 * WebView events decide what is drawn. A WebView held by the caller can be passed in; the factory
 * detaches it, resumes it and rewires its clients, and onRelease pauses it again. Raising
 * reloadTrigger re-keys the AndroidView so the factory runs again, and the touch and scroll
 * listeners report direction through onScrollDirection.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.AppTheme
import com.example.ui.theme.GoldAccent
import com.example.util.AdliranCredentialManager
import com.example.util.WebViewOptimizer

/**
 * Loaded with ADLIRAN_HEADERS when a WebView has no content yet, or when refresh finds no loaded
 * page. Inspection mode also shows it as placeholder text.
 */
private const val ADLIRAN_HOME_URL = "https://adliran.ir/"

/**
 * Sent with every explicit loadUrl of the home page. Accept-Language ranks Persian first and
 * English after it with lower q weights, and Upgrade-Insecure-Requests "1" tells the server the
 * client prefers HTTPS.
 */
internal val ADLIRAN_HEADERS = mapOf(
    "Accept-Language" to "fa-IR,fa;q=0.9,en-US;q=0.8,en;q=0.7",
    "Upgrade-Insecure-Requests" to "1"
)

/**
 * ✅ ملزم کردن WebView به دامنه‌های مجاز سامانه عدل ایران
 */
fun isAllowedAdliranUrl(url: String?): Boolean {
    // Null, empty and whitespace-only input is refused before parsing is tried.
    if (url.isNullOrBlank()) return false
    // Any exception while parsing counts as a refused URL and is not passed on.
    val uri = try { Uri.parse(url) } catch (_: Exception) { return false }
    val scheme = uri.scheme?.lowercase() ?: return false
    // The scheme is lowercased first, so an uppercase HTTPS scheme passes while plain http or any
    // other scheme is refused.
    if (scheme != "https") return false
    val host = uri.host?.lowercase() ?: return false
    // The suffix check needs the leading dot. A host that only ends with the domain text, without
    // a dot before it, is refused. So is a host that has the domain followed by further labels,
    // while any real subdomain passes.
    return host == "adliran.ir" || host.endsWith(".adliran.ir")
}

/**
 * The view parameter may be null, and then a new WebView is built. onWebViewCreated receives the
 * view on every factory run so the caller can keep it, expanded moves the bottom buttons, and
 * onScrollDirection gets true to show and false to hide, as the listeners' own comments state.
 */
@Composable
fun AdliranScreen(
    onBack: () -> Unit,
    // WebView held by the caller and reused instead of being recreated
    view: WebView?,
    onWebViewCreated: (WebView) -> Unit,
    expanded: Boolean = true,
    onScrollDirection: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The composition's context is used only to build the credential manager. The WebView itself
    // is built from the context the factory supplies.
    val context = LocalContext.current
    // Remembered so it is created only once
    val credentialsManager = remember { AdliranCredentialManager(context) }

    // Seeded from view only on the first composition. After that it follows the factory, update
    // and onRenderProcessGone, not later values of the parameter.
    var webViewInstance by remember { mutableStateOf(view) }
    // Only ever incremented. Each new value changes the key around AndroidView, which disposes the
    // old view and runs the factory again.
    var reloadTrigger by remember { mutableIntStateOf(0) }
    // Set true only when the renderer dies. It is cleared by a factory run, by the retry button
    // and by the refresh button.
    var isOffline by remember { mutableStateOf(false) }
    // Set false when a page starts and true when it finishes, through onPageReadyChanged.
    var isPageReady by remember { mutableStateOf(false) }
    // Kept in the range 0 to 1 for the progress indicator, from WebView's 0 to 100 scale.
    var loadProgress by remember { mutableFloatStateOf(0f) }
    var isLoading by remember { mutableStateOf(false) }
    // Non-null while the certificate prompt is shown. It holds the pending handler until the user
    // proceeds or cancels.
    var sslErrorHandler by remember { mutableStateOf<SslErrorHandler?>(null) }
    // Keeps the WebView whose renderer died so that a later factory run does not reuse the
    // caller's copy of that same view.
    var deadWebView by remember { mutableStateOf<WebView?>(null) }

    // The client object is remembered once, so it calls through this updated state and always
    // reaches the latest lambda.
    val onPageReadyChanged by rememberUpdatedState<(Boolean) -> Unit> { ready -> isPageReady = ready }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so cookie acceptance on the process-wide CookieManager is switched on
        // once when the screen enters composition.
        CookieManager.getInstance().setAcceptCookie(true)
    }

    // System back walks the WebView history first and leaves the screen through onBack only when
    // there is no history or no view. The on-screen back button follows the same rule.
    BackHandler {
        val wv = webViewInstance
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            onBack()
        }
    }

    // ✅ کلاینت وب با محافظت‌های لازم
    val webViewClient = remember {
        // Remembered so its identity stays fixed across recompositions. The update block relies on
        // that identity when it checks with !== whether the client was replaced.
        object : WebViewClient() {
            /**
             * Returning true cancels the navigation, so any link to another host or scheme simply
             * does nothing. A null request or URL is refused in the same way.
             */
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                !isAllowedAdliranUrl(request?.url?.toString())

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shows the load bar and marks the page not ready until onPageFinished arrives.
                isLoading = true
                onPageReadyChanged(false)
            }

            /**
             * The injected script runs after every page finish. It uses the first password field
             * and the first text-like input in that field's form, or in the document when there is
             * no form. It fills both fields only when a saved nationalCode exists and both fields
             * are empty. A data attribute marks each form so its submit listener is added only
             * once, even when later finishes run the script again. A missing checkbox counts as
             * remember = true, and errors are caught silently.
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isLoading = false
                onPageReadyChanged(true)
                // Fills the portal's login form from the saved login and saves what the user submits
                view?.evaluateJavascript(
                    """
                    (function() {
                        try {
                            var pass = document.querySelector('input[type="password"]');
                            if (!pass || !window.AdliranBridge) return;
                            var form = pass.form;
                            var code = (form || document).querySelector('input[type="text"], input[type="tel"], input[type="number"], input:not([type])');
                            var saved = JSON.parse(AdliranBridge.getSavedCredentials());
                            if (saved.nationalCode && code && !code.value && !pass.value) {
                                code.value = saved.nationalCode;
                                pass.value = saved.password || '';
                            }
                            if (form && !form.dataset.adliranBridge) {
                                form.dataset.adliranBridge = '1';
                                form.addEventListener('submit', function() {
                                    var remember = form.querySelector('input[type="checkbox"]');
                                    AdliranBridge.saveCredentials(code ? code.value : '', pass.value, remember ? remember.checked : true);
                                });
                            }
                        } catch (e) {}
                    })();
                    """.trimIndent(),
                    null
                )
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The load is held until the handler decides, so the load bar is hidden first.
                isLoading = false
                // Only the portal's own hosts may be opened after the user confirms
                if (isAllowedAdliranUrl(error?.url)) {
                    // Storing the handler shows the certificate overlay, and the decision waits
                    // for the proceed or cancel button.
                    sslErrorHandler = handler
                } else {
                    // For any host that isAllowedAdliranUrl refuses, the load is cancelled at once
                    // with no prompt.
                    handler?.cancel()
                }
            }

            /**
             * Returning true tells WebView the app handled the renderer loss, so the process is
             * not ended. The dead view is remembered and dropped from state, and the offline
             * overlay asks the user to rebuild.
             */
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                deadWebView = view
                webViewInstance = null
                isOffline = true
                isLoading = false
                return true
            }
        }
    }

    val webChromeClient = remember {
        object : WebChromeClient() {
            /**
             * Example: 45 gives a progress of 0.45 with the bar shown, and 100 gives 1.0 with the
             * bar hidden.
             */
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                loadProgress = newProgress / 100f
                isLoading = newProgress < 100
            }
        }
    }

    // 🔹 محتوای اصلی تمام‌پرده
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .clipToBounds()
            .testTag("adliran_screen_root"),
        contentAlignment = Alignment.Center
    ) {

        // 🔸 وب‌ویو مستقر در فضای خنثی User Interface
        if (LocalInspectionMode.current) {
            // A real WebView cannot render in preview or inspection mode, so a dark box with the
            // home URL stands in for it.
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0xFF141720)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = ADLIRAN_HOME_URL,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        } else {
            // Reuses the shared WebView when one is given; a new reload trigger recreates the view
            key(reloadTrigger) {
                // The factory runs on first composition and after each reloadTrigger change. It
                // stores the resulting view, clears isOffline and hands the view to
                // onWebViewCreated.
                AndroidView(
                    factory = { ctx ->
                        val view = view?.takeIf { it !== deadWebView }
                        if (view != null) {
                            (view.parent as? ViewGroup)?.removeView(view)
                            // An Android View may have only one parent, so the caller's view is
                            // detached from its previous parent first. onResume then undoes the
                            // onPause applied in onRelease.
                            view.onResume()
                        }

                        val wv = view ?: WebView(ctx).apply {
                            // Only a newly built WebView gets these layout params, this
                            // configuration and the bridge. A reused view keeps whatever it
                            // already has.
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            WebViewOptimizer.configureModernWebView(webView = this)
                            // The name "AdliranBridge" must match window.AdliranBridge in the
                            // injected script, or autofill and saving both stop at the early
                            // return.
                            addJavascriptInterface(AdliranJavascriptBridge(this, credentialsManager, ctx), "AdliranBridge")
                        }

                        wv.webViewClient = webViewClient
                        wv.webChromeClient = webChromeClient

                        // Touch drags report the scroll direction to show/hide the toolbar
                        var touchStartY = 0f
                        var isScrollingDown = false
                        wv.setOnTouchListener { _, event ->
                            when (event.actionMasked) {
                                // Each gesture records its own starting Y. The flag is true from
                                // down until up or cancel, so moves are only measured inside a
                                // gesture.
                                MotionEvent.ACTION_DOWN -> {
                                    touchStartY = event.rawY
                                    isScrollingDown = true
                                }
                                MotionEvent.ACTION_MOVE -> {
                                    if (isScrollingDown) {
                                        // Uses raw screen coordinates, so the WebView's own
                                        // scrolling does not shift the baseline.
                                        val dy = event.rawY - touchStartY
                                        // Example: a finger moving up by 20 px gives dy = -20,
                                        // which reports false (hide). The baseline is then reset,
                                        // so every further 15 px step reports again.
                                        if (dy < -15) {
                                            onScrollDirection(false)
                                            touchStartY = event.rawY
                                        } else if (dy > 15) {
                                            // A finger moving down by more than 15 px reports true
                                            // (show). Movements between -15 and 15 report nothing.
                                            onScrollDirection(true)
                                            touchStartY = event.rawY
                                        }
                                    }
                                }
                                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                                    isScrollingDown = false
                                }
                            }
                            // Returning false lets the WebView handle the touch too, so scrolling
                            // and clicks still work.
                            false
                        }

                        wv.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                            val deltaY = scrollY - oldScrollY
                            // The order matters: near the top the toolbar is shown whatever the
                            // delta. Example: scrollY 8 means show; scrollY 300 with deltaY 13
                            // means hide; deltaY -13 means show; a delta from -12 to 12 means no
                            // call.
                            if (scrollY <= 10) {
                                onScrollDirection(true) // ✅ Absolute top of page: Always show toolbar instantly
                            } else if (deltaY > 12) {
                                onScrollDirection(false) // Scrolling down pixels: Hide toolbar instantly
                            } else if (deltaY < -12) {
                                onScrollDirection(true) // Scrolling up pixels: Show toolbar instantly
                            }
                        }

                        // Load the home page only for a new WebView or one without content
                        val currentUrl = wv.url
                        if (
                            view == null ||
                            currentUrl.isNullOrBlank() ||
                            currentUrl == "about:blank" ||
                            wv.contentHeight == 0
                        ) {
                            // Example: a reused view that sits at about:blank, or whose
                            // contentHeight is 0, gets the home page. A reused view with a
                            // rendered page keeps it, and its history with it.
                            wv.loadUrl(ADLIRAN_HOME_URL, ADLIRAN_HEADERS)
                        }
                        webViewInstance = wv
                        isOffline = false
                        onWebViewCreated(wv)
                        wv
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds(),
                    onRelease = { wv ->
                        wv.onPause()
                        (wv.parent as? ViewGroup)?.removeView(wv)
                    },
                    update = { wv ->
                        webViewInstance = wv
                         // Reattach the remembered clients if they were replaced
                         if (wv.webViewClient !== webViewClient) {
                             // Reassigned only when the identity differs, so the same client is
                             // not set again on every recomposition.
                             wv.webViewClient = webViewClient
                         }
                         if (wv.webChromeClient !== webChromeClient) {
                             wv.webChromeClient = webChromeClient
                         }
                    }
                )
            }
        }

        // 🔹 حالت آفلاین
        if (isOffline) {
            // Drawn over the WebView area after the renderer dies, since the dead view has already
            // been dropped from state.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF0E1017))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.WifiOff,
                    contentDescription = null,
                    modifier = Modifier.size(46.dp),
                    tint = GoldAccent
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "موتور مرورگر عدل ایران مجدداً راه‌اندازی می‌شود",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                // Clears the overlay, shows the load bar and bumps the key. Because deadWebView
                // matches the crashed view, the next factory run builds a new WebView instead of
                // reusing it.
                Button(
                    onClick = {
                        isOffline = false
                        isLoading = true
                        reloadTrigger += 1 // force مجدد وب ویو
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GoldAccent,
                        contentColor = Color.Black
                    ),
                    content = ComposableSingletonsAdliranScreen.retryButtonLabel
                )
            }
        }

        // 🔹 خطای SSL
        if (sslErrorHandler != null) {
            // The background is semi-transparent, so the paused page stays faintly visible behind
            // the prompt.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xE60E1017))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "گواهی امنیتی درگاه قضایی عدل ایران",
                    color = GoldAccent,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "درگاه عدل ایران (adliran.ir) از گواهی امنیتی ملی استفاده می‌کند. آیا مایل به ادامه و باز کردن سامانه عدل ایران هستید؟",
                    color = Color.White.copy(alpha = 0.85f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(18.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The handler is copied to a local first, because clearing the state removes
                    // the overlay and nulls the field before proceed is called.
                    Button(
                        onClick = {
                            val handler = sslErrorHandler
                            sslErrorHandler = null
                            isLoading = true
                            handler?.proceed()
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = GoldAccent,
                            contentColor = Color.Black
                        ),
                        content = ComposableSingletonsAdliranScreen.proceedButtonLabel
                    )

                    // Cancels the held load and hides the load bar. The page stays as it was
                    // before the error.
                    Button(
                        onClick = {
                            val handler = sslErrorHandler
                            sslErrorHandler = null
                            isLoading = false
                            handler?.cancel()
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2A2E39),
                            contentColor = Color.White
                        ),
                        content = ComposableSingletonsAdliranScreen.cancelButtonLabel
                    )
                }
            }
        }

        // 🔹 نوار بارگذاری در بالای صفحه
        if (isLoading) {
            // Progress is passed as a lambda so each frame reads the latest loadProgress.
            LinearProgressIndicator(
                progress = { loadProgress },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .testTag("adliran_progress_indicator"),
                color = GoldAccent,
                trackColor = Color.Transparent
            )
        }

        // 🔸 دکمه‌های پایین صفحه (Refresh + Back)
        val bottomControlsPadding by animateDpAsState(
            targetValue = if (expanded) 92.dp else 24.dp, // Raised while expanded, lowered when hidden on scroll
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
            label = "adliran_bottom_controls_padding"
        )

        // Placed above the navigation bar insets. The bottom padding animates between 92 dp and 24
        // dp with no bounce, following expanded.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(
                    start = 16.dp,
                    top = 0.dp,
                    end = 16.dp,
                    bottom = bottomControlsPadding
                )
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Forced left-to-right so refresh stays on the left and back on the right in any layout direction
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // SpaceBetween puts refresh at the far left and back at the far right across the
                // full width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left: refresh/reload button
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Color(0xCC141720))
                            .border(1.dp, GoldAccent.copy(alpha = 0.45f), CircleShape)
                            .clickable {
                                val wv = webViewInstance
                                // With no live view or after a crash, a plain reload is not
                                // possible, so the key is bumped to rebuild the WebView.
                                if (wv == null || isOffline) {
                                    isOffline = false; isLoading = true; reloadTrigger += 1
                                } else {
                                    // Example: a view at about:blank, or with no URL, loads the
                                    // home page with the headers. A view already showing a page is
                                    // reloaded in place.
                                    val hasLoaded = !wv.url.isNullOrBlank() && wv.url != "about:blank"
                                    if (hasLoaded) wv.reload() else wv.loadUrl(ADLIRAN_HOME_URL, ADLIRAN_HEADERS)
                                }
                            }
                            .testTag("adliran_refresh_button"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "بروزرسانی",
                            modifier = Modifier.size(22.dp),
                            tint = GoldAccent
                        )
                    }

                    // Right: back button
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Color(0xCC141720))
                            .border(1.dp, Color(0x44FFFFFF), CircleShape)
                            .clickable {
                                // Same rule as the BackHandler: use the WebView history first,
                                // then call onBack.
                                val wv = webViewInstance
                                if (wv != null && wv.canGoBack()) {
                                    wv.goBack()
                                } else {
                                    onBack()
                                }
                            }
                            .testTag("adliran_back_button"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "بازگشت",
                            modifier = Modifier.size(22.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

/**
 * Inspection mode is on in previews, so only the placeholder box and the overlays' default states
 * render, with no WebView.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0F172A)
@Composable
fun AdliranScreenPreview() {
    // Wrapped in AppTheme so MaterialTheme typography resolves as it does at runtime.
    AppTheme {
        AdliranScreen(onBack = {}, view = null, onWebViewCreated = {})
    }
}
