/*
 * Shows a full-screen dialog that hosts one WebView on the national laws site, with a header
 * holding close, reload, back and forward buttons, the page title and a thin progress bar. The
 * WebView's client callbacks write into a few remembered Compose states (loading, progress,
 * history flags, title and error text), and the header and the overlays recompose from those
 * states rather than querying the view directly. One retry closure serves both the header reload
 * button and the error panel's button: it reloads the held view or, when none is held, bumps a
 * counter that keys the AndroidView so that a fresh WebView is built. Back presses walk the
 * WebView history before they dismiss the dialog, and the view is passed to WebViewOptimizer for
 * teardown when it leaves composition.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.util.WebViewOptimizer

/**
 * Gold accent used for the progress bar, the loader, the error icon and the retry button. It is
 * internal rather than private, so other files in this module can reuse it.
 */
internal val GoldChampagne = Color(0xFFFFDF73)
private val GoldMetallic = Color(0xFFD4AF37)
/**
 * Dark fill for the dialog surface and for the error and loading overlays, which must be opaque to
 * hide the white WebView container beneath them.
 */
private val DarkDialogBg = Color(0xFF0D0E14)
private val HeaderSurfaceColor = Color(0xFF15161F)

/**
 * All state below is remembered, so it survives recomposition but is lost when the caller stops
 * composing the dialog. The caller's modifier reaches only the outer Surface. onDismiss fires from
 * the close button, from the platform dismiss request and from the back handler once history runs
 * out.
 */
@Composable
fun QavaninPopupDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Set at the end of the factory and cleared in onRelease only when it still refers to the
    // instance being released. Every button and the back handler act through this reference, so
    // while it is null those calls do nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Only retry increments this, and only when webView is null. Its value keys the AndroidView,
    // so each increment disposes the old view and runs the factory again, which creates a new
    // WebView and loads the start page.
    var reloadCount by remember { mutableIntStateOf(0) }
    // These four are State holders read through .value rather than delegated; the WebView
    // callbacks write them and the header, the progress bar and the overlays read them.
    var loading = remember { mutableStateOf(true) }
    // Holds 0 to 100 as reported by onProgressChanged; retry forces it to 10 so that the bar and
    // the loading overlay reappear at once.
    var progress = remember { mutableIntStateOf(0) }
    var canGoBack = remember { mutableStateOf(false) }
    var canGoForward = remember { mutableStateOf(false) }
    // Starts as a fixed default title. Only non-blank titles from onReceivedTitle or
    // onPageFinished replace it, so a page with a blank title keeps whatever was shown before.
    var pageTitle by remember { mutableStateOf("سامانه ملی قوانین و مقررات") }
    // Null means no error. Any non-null value, even an empty one, brings up the error panel over
    // the WebView. Both retry and onPageStarted clear it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The start page that each newly created WebView loads, and the origin that is preconnected on
    // first composition.
    val qavaninUrl = "https://qavanin.ir/"

    // With a Unit key this runs once when the dialog enters composition, not on each retry or on
    // each rebuild of the WebView.
    LaunchedEffect(Unit) {
        WebViewOptimizer.preconnectOrigin(qavaninUrl)
    }

    // Reloads the existing WebView, or recreates it when none is attached
    val retry: () -> Unit = {
        errorMessage = null
        loading.value = true
        progress.intValue = 10
        val currentView = webView
        if (currentView != null) {
            // reload keeps the same instance and its back/forward history; the client callbacks
            // then drive loading and progress from here.
            currentView.reload()
        } else {
            // Reached when no view is held, for example after onRelease has cleared it; the new
            // key makes Compose build a new view.
            reloadCount++
        }
    }

    // Turning off dismissOnBackPress leaves back handling to the BackHandler below, so a back
    // press does not close the dialog while history remains. Turning off usePlatformDefaultWidth
    // lets the content span the full screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Back steps through the WebView history first and only calls onDismiss once there is nothing
        // to go back to. A null view or an empty history both end in onDismiss. It sits inside the
        // dialog, whose own window receives the back press.
        BackHandler(enabled = true) {
            // With webView null the condition is false and the dialog dismisses. Otherwise the
            // live view's history decides between going back and dismissing.
            if (webView != null && webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                onDismiss()
            }
        }

        // Forces right-to-left layout for all Compose content of the dialog. Start alignment then
        // means the right edge, the header Row places its first child, the close button, on the
        // right, and the auto-mirrored arrow icons flip to match.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.75f))
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(8.dp, 18.dp, 8.dp, 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The caller's modifier is combined here with fillMaxSize. The border gradient
                // runs from bright gold at the top to near-black at the bottom.
                Surface(
                    modifier = modifier.fillMaxSize(),
                    shape = RoundedCornerShape(20.dp),
                    color = DarkDialogBg,
                    border = BorderStroke(
                        1.2.dp,
                        Brush.verticalGradient(
                            colors = listOf(
                                GoldChampagne.copy(alpha = 0.8f),
                                GoldMetallic.copy(alpha = 0.4f),
                                Color(0xFF2B2515)
                            )
                        )
                    ),
                    shadowElevation = 16.dp
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Only the top corners are rounded, so the header meets the WebView area
                        // with a straight edge.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
                            color = HeaderSurfaceColor
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Handle pull bar drawer look
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 8.dp, bottom = 2.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .width(42.dp)
                                            .height(4.dp)
                                            .clip(CircleShape)
                                            .background(GoldMetallic.copy(alpha = 0.5f))
                                    )
                                }

                                // Compact Row
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(10.dp, 6.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Closes right away without stepping back through history,
                                    // unlike the back press.
                                    IconButton(
                                        onClick = onDismiss,
                                        modifier = Modifier
                                            .size(38.dp)
                                            .clip(CircleShape)
                                            .background(Color(0xFF20222D))
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Close,
                                            contentDescription = "بستن",
                                            modifier = Modifier.size(18.dp),
                                            tint = Color.White
                                        )
                                    }

                                    // weight(1f) gives this column all the width the close button
                                    // and the navigation group leave, and the single-line ellipsis
                                    // keeps a long title from growing the header.
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(horizontal = 8.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            text = pageTitle,
                                            color = Color.White,
                                            fontSize = 13.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = TextAlign.Center,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 1
                                        )

                                        Row(
                                            modifier = Modifier.padding(0.dp, 2.dp, 0.dp, 0.dp),
                                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Lock,
                                                contentDescription = "امن",
                                                modifier = Modifier.size(12.dp),
                                                tint = Color(0xFF4CAF50)
                                            )
                                            Text(
                                                text = "qavanin.ir • سامانه ملی قوانین کشور",
                                                color = GoldChampagne.copy(alpha = 0.85f),
                                                fontSize = 10.5.sp,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1
                                            )
                                        }
                                    }

                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The same retry closure as the error panel's button, so
                                        // it also clears any shown error.
                                        IconButton(
                                            onClick = retry,
                                            modifier = Modifier.size(34.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Refresh,
                                                contentDescription = "بارگذاری مجدد",
                                                modifier = Modifier.size(18.dp),
                                                tint = Color.White
                                            )
                                        }

                                        // Enabled only while canGoBack is true. The safe call
                                        // makes a press with no view a no-op.
                                        IconButton(
                                            onClick = { webView?.goBack() },
                                            modifier = Modifier.size(34.dp),
                                            enabled = canGoBack.value
                                        ) {
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                                contentDescription = "صفحه قبل",
                                                modifier = Modifier.size(18.dp),
                                                tint = if (canGoBack.value) Color.White else Color.White.copy(alpha = 0.25f)
                                            )
                                        }

                                        IconButton(
                                            onClick = { webView?.goForward() },
                                            modifier = Modifier.size(34.dp),
                                            enabled = canGoForward.value
                                        ) {
                                            Icon(
                                                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                                contentDescription = "صفحه بعد",
                                                modifier = Modifier.size(18.dp),
                                                tint = if (canGoForward.value) Color.White else Color.White.copy(alpha = 0.25f)
                                            )
                                        }
                                    }
                                }

                                // The bar stays while either condition holds. For example,
                                // onPageCommitVisible clears loading at progress 70, yet the bar
                                // remains until onProgressChanged reports 100. After retry,
                                // progress 10 brings the bar back at once.
                                if (loading.value || progress.intValue < 100) {
                                    LinearProgressIndicator(
                                        progress = { progress.intValue / 100f },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(2.5.dp),
                                        color = GoldChampagne,
                                        trackColor = Color(0xFF222430)
                                    )
                                }
                            }
                        }

                        // WebView container
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .background(Color.White)
                        ) {
                            // A new key recreates the WebView after a failed retry without an instance
                            key(reloadCount) {
                                // The factory runs once per key value. It configures the view,
                                // attaches both clients, starts the load and only then publishes
                                // the instance into webView.
                                AndroidView(
                                    factory = { ctx ->
                                        WebView(ctx).apply {
                                            layoutParams = ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT
                                            )

                                            // Settings are delegated to WebViewOptimizer with the
                                            // positional arguments as given. LOAD_DEFAULT is the
                                            // standard WebSettings cache mode, which uses cached
                                            // data while it is valid and the network otherwise.
                                            WebViewOptimizer.configureModernWebView(
                                                this,
                                                "VakilinoApp/1.0",
                                                false,
                                                1,
                                                false,
                                                WebSettings.LOAD_DEFAULT
                                            )

                                            // These callbacks write Compose state captured from
                                            // this composition, so a view rebuilt under a new key
                                            // gets fresh clients bound to the same states.
                                            webViewClient = object : WebViewClient() {
                                                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                                    loading.value = true
                                                    errorMessage = null
                                                }

                                                // Clears loading when the new page is first drawn,
                                                // which can come before onPageFinished. The loading
                                                // overlay can then drop even while progress is still
                                                // below 40.
                                                override fun onPageCommitVisible(view: WebView?, url: String?) {
                                                    loading.value = false
                                                }

                                                // A second source of the title besides
                                                // onReceivedTitle; blank titles are skipped so the
                                                // previous one stays.
                                                override fun onPageFinished(view: WebView?, url: String?) {
                                                    loading.value = false
                                                    view?.title?.takeIf { it.isNotBlank() }?.let { pageTitle = it }
                                                }

                                                // Reads history from the webView state rather than
                                                // the view parameter. The update block below also
                                                // syncs these flags on each recomposition.
                                                override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                                    canGoBack.value = webView?.canGoBack() == true
                                                    canGoForward.value = webView?.canGoForward() == true
                                                }

                                                override fun onReceivedError(
                                                    view: WebView?,
                                                    request: WebResourceRequest?,
                                                    error: WebResourceError?
                                                ) {
                                                    // Only main-frame failures reach the UI. Failed
                                                    // sub-resources such as images are ignored, so a
                                                    // partly loaded page stays visible.
                                                    if (request?.isForMainFrame == true) {
                                                        loading.value = false
                                                        // A missing description still produces a non-null
                                                        // message, so the error panel shows even without
                                                        // detail text.
                                                        errorMessage = error?.description?.toString() ?: ""
                                                    }
                                                }
                                            }

                                            webChromeClient = object : WebChromeClient() {
                                                // Reaching 100 also ends loading. Together with the
                                                // bar's condition this hides the progress bar:
                                                // loading false and 100 not below 100.
                                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                                    progress.intValue = newProgress
                                                    if (newProgress >= 100) {
                                                        loading.value = false
                                                    }
                                                }

                                                // Updates the header title as soon as the page
                                                // reports one, before the page finishes loading.
                                                override fun onReceivedTitle(view: WebView?, title: String?) {
                                                    if (!title.isNullOrBlank()) {
                                                        pageTitle = title
                                                    }
                                                }
                                            }

                                            // Loading is asynchronous, so the callbacks that read
                                            // webView run after the assignment on the next line
                                            // has taken effect.
                                            loadUrl(qavaninUrl)
                                            // Publishing the instance lets retry, the back handler
                                            // and the navigation buttons reach this view.
                                            webView = this
                                        }
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    update = { view ->
                                        val back = view.canGoBack()
                                        val forward = view.canGoForward()
                                        if (canGoBack.value != back) {
                                            // update runs on recomposition and writes each flag
                                            // only when the view's history differs from the stored
                                            // value.
                                            canGoBack.value = back
                                        }
                                        if (canGoForward.value != forward) {
                                            canGoForward.value = forward
                                        }
                                    },
                                    onRelease = { view ->
                                        WebViewOptimizer.safelyDestroy(view)
                                        if (webView === view) {
                                            // The identity check keeps the release of an older
                                            // instance from clearing a newer one that is already
                                            // stored. Once cleared, a retry takes the rebuild
                                            // path.
                                            webView = null
                                        }
                                    }
                                )
                            }

                            // A local copy is needed to smart-cast the delegated state to a
                            // non-null String for the Text below.
                            val currentError = errorMessage
                            // The error panel takes priority over the loading overlay. Both paint
                            // over the WebView in the same Box, and the WebView stays composed
                            // underneath, so its history survives an error.
                            if (currentError != null) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(DarkDialogBg)
                                        .padding(24.dp),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.WifiOff,
                                        contentDescription = null,
                                        modifier = Modifier.size(44.dp),
                                        tint = GoldChampagne
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = "خطا در بارگذاری سامانه قوانین",
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(
                                        text = currentError,
                                        color = Color.White.copy(alpha = 0.72f),
                                        fontSize = 12.5.sp,
                                        textAlign = TextAlign.Center,
                                        lineHeight = 19.sp
                                    )
                                    Spacer(modifier = Modifier.height(18.dp))
                                    // retry clears the error first, so this panel hides. Because
                                    // retry also sets loading to true and progress to 10, the
                                    // loading overlay takes its place.
                                    Button(
                                        onClick = retry,
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = GoldChampagne,
                                            contentColor = Color.Black
                                        ),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        Text(
                                            text = "تلاش مجدد اتصال",
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            } else if (loading.value && progress.intValue < 40) {
                                // Shown only while loading and while progress is below 40. For
                                // example, with loading true at 35 the overlay shows, while at 40
                                // the WebView shows through even though loading is still true.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(DarkDialogBg),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Column(
                                        verticalArrangement = Arrangement.spacedBy(12.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(38.dp),
                                            color = GoldChampagne,
                                            strokeWidth = 3.dp
                                        )
                                        Text(
                                            text = "در حال بارگذاری سامانه ملی قوانین (qavanin.ir)...",
                                            color = GoldChampagne.copy(alpha = 0.9f),
                                            fontSize = 12.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
