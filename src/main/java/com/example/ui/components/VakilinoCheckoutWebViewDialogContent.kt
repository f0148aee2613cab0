/*
 * Hosts the site's subscription checkout in a full-screen dialog with a WebView, tying together
 * page events, payment deep links and server checks. The composable owns all shared state as
 * remembered holders. It hands these to the web client, chrome client, JavaScript bridge,
 * deep-link collector and session reinitializer, which write state that the header, progress bar,
 * error panel and verifying overlay read. The bridge records the order the page creates, and the
 * deep-link collector checks that order with the payment service. The URL helpers at the top
 * decide which pages get the access token written to web storage.
 */
package com.example.ui.components

import android.net.Uri
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.SubscriptionManager
import com.example.data.VakilinoWordpressPaymentService
import com.example.util.PaymentDeepLinkManager
import com.example.util.WebViewOptimizer
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The site's checkout pages live on this host only; the checkout session URL is rebuilt onto it. */
private val SITE_HOSTS = setOf("vakilinoo.ir", "www.vakilinoo.ir")
/**
 * Gateway hosts may stay inside the web view but are not matched by isTrustedVakilinoUrl, so token
 * injection skips them.
 */
private val GATEWAY_HOSTS = setOf("payment.zarinpal.com", "zpc.zarinpal.com", "www.zarinpal.com", "sandbox.zarinpal.com")
/**
 * Base URL that buildAuthenticatedSubscribeUrl extends with the app, user id and token query
 * parameters.
 */
internal const val VAKILINO_SUBSCRIBE_URL = "https://vakilinoo.ir/subscribe/"

/** True only for https pages of the site's own host; only these get the token and the user id. */
internal fun isTrustedVakilinoUrl(url: String?): Boolean {
    // A null or unparsable URL returns false; runCatching absorbs parse failures.
    val uri = url?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return false
    // The scheme is compared ignoring case and the host is lowercased before the set lookup. An
    // http page or any host outside SITE_HOSTS returns false.
    return uri.scheme.equals("https", true) && uri.host?.lowercase() in SITE_HOSTS
}

/** Pages that stay inside the checkout web view: the site and the payment gateway. */
internal fun isTrustedInAppHost(uri: Uri): Boolean =
    uri.scheme.equals("https", true) && uri.host?.lowercase().let { it in SITE_HOSTS || it in GATEWAY_HOSTS }

/** Hands the access token to the page's web storage, only on a trusted URL. */
internal fun injectTokenIntoWebStorage(tokenState: MutableState<String>, view: WebView?, url: String?) {
    // The token is read at call time, so any newer value written to the shared state is used on
    // the next injection.
    val token = tokenState.value
    // Nothing is written for a missing view, a blank token or a URL that fails
    // isTrustedVakilinoUrl.
    if (view == null || token.isBlank() || !isTrustedVakilinoUrl(url)) return
    // JSONObject.quote wraps the token in double quotes and escapes it, so quotes or backslashes
    // stay inside the string literal.
    val quoted = JSONObject.quote(token)
    // The script writes both storages inside try/catch, so a page without storage access does not
    // raise a script error. The null callback discards the result.
    view.evaluateJavascript(
        "try{localStorage.setItem('vakilino_access_token',$quoted);sessionStorage.setItem('vakilino_access_token',$quoted);}catch(e){}",
        null
    )
}

/** The subscribe page for this user, as startSubscriptionCheckout builds it. */
internal fun buildAuthenticatedSubscribeUrl(base: String, token: String?, userId: String): String =
    "$base?app=android&user_id=${URLEncoder.encode(userId, "UTF-8")}&token=${URLEncoder.encode(token.orEmpty(), "UTF-8")}"

/** The site's checkout page in a web view; a payment deep link for the page's order is verified with the server. */
@Composable
fun VakilinoCheckoutWebViewDialog(
    checkoutUrl: String,
    accessToken: String,
    verifiedUserId: String,
    onDismiss: () -> Unit,
    onPaymentVerified: (String) -> Unit,
    onPaymentFailed: (String, String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wpPaymentService = remember { VakilinoWordpressPaymentService.getInstance(context) }
    val subscriptionManager = remember { SubscriptionManager.getInstance(context) }
    // An AtomicBoolean because the web client sets it, while the bridge reads it from
    // JavaScript-interface calls, which Android runs off the main thread.
    val isCurrentOriginTrusted = remember { AtomicBoolean(false) }
    val isLoading = remember { mutableStateOf(true) }
    val loadingProgress = remember { mutableFloatStateOf(0f) }
    val webErrorMessage = remember { mutableStateOf<String?>(null) }
    // This starts from the accessToken parameter. Without a remember key, a later new parameter
    // value is ignored, and changes arrive only through this state.
    val currentAccessToken = remember { mutableStateOf(accessToken) }
    val currentTitle = remember { mutableStateOf<String?>(null) }
    // Set when the bridge reports an order; the deep-link collector reads it to know which order
    // to check.
    val activePendingOrderId = remember { mutableStateOf<String?>(null) }
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    val isVerifyingOrder = remember { mutableStateOf(false) }
    val statusFeedbackMessage = remember { mutableStateOf<String?>(null) }
    val isRetryingSession = remember { mutableStateOf(false) }
    val activeSessionWarning = remember { mutableStateOf<String?>(null) }
    // Raising this number changes the key around AndroidView, which discards the WebView and
    // builds a new one.
    val webViewEpoch = remember { mutableIntStateOf(0) }
    // Built once with the shared holders and called as a suspend function from the retry button.
    val reinitializer = remember {
        CheckoutSessionReinitializer(wpPaymentService, verifiedUserId, isRetryingSession, currentAccessToken, activeSessionWarning, webViewInstance, webViewEpoch)
    }

    // Keyed on Unit, so one collector runs for the dialog's lifetime and is cancelled when the
    // dialog leaves composition.
    LaunchedEffect(Unit) {
        PaymentDeepLinkManager.events.collect(
            DeepLinkEventCollector<Unit>(
                scope, activePendingOrderId, isVerifyingOrder, statusFeedbackMessage, wpPaymentService, verifiedUserId,
                context, subscriptionManager, onPaymentVerified, onDismiss, onPaymentFailed
            )
        )
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize().testTag("checkout_dialog"), color = Color(0xFF0D0D10)) {
            Column {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(currentTitle.value ?: "خرید اشتراک وکیلینو", color = Color.White, modifier = Modifier.weight(1f))
                    IconButton(onClick = { webViewInstance.value?.reload() }, content = `ComposableSingletons$VakilinoCheckoutWebViewDialogKt`.reloadIcon)
                    // The close icon goes through dismissCheckout in a coroutine, while an outside
                    // tap calls onDismiss directly.
                    IconButton(onClick = { scope.launch { dismissCheckout(onDismiss) } }, content = `ComposableSingletons$VakilinoCheckoutWebViewDialogKt`.closeIcon)
                }
                // The bar shows only while a page is loading, and its value follows
                // loadingProgress.
                if (isLoading.value) LinearProgressIndicator(progress = { loadingProgress.floatValue }, modifier = Modifier.fillMaxWidth())
                (activeSessionWarning.value ?: statusFeedbackMessage.value)?.let { Text(it, color = Color.White, modifier = Modifier.padding(8.dp)) }
                Box(modifier = Modifier.fillMaxSize()) {
                    key(webViewEpoch.intValue) {
                        // The factory runs once per epoch, so recomposition neither recreates the
                        // view nor reloads the page.
                        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
                            WebView(ctx).apply {
                                // Shared WebView setup is applied before the clients and the
                                // bridge are attached.
                                WebViewOptimizer.configureModernWebView(this)
                                // The client receives the same holders the UI reads, so page
                                // events drive the progress bar, title, error panel and origin
                                // flag.
                                webViewClient = VakilinoCheckoutWebClient(
                                    isCurrentOriginTrusted, isLoading, loadingProgress, webErrorMessage, currentAccessToken,
                                    currentTitle, activePendingOrderId, webViewInstance, onDismiss, ctx
                                )
                                // The chrome client feeds the progress bar and the header title.
                                webChromeClient = VakilinoCheckoutChromeClient(loadingProgress, isLoading, currentTitle, onDismiss, ctx)
                                // The bridge reads the token, user id and origin flag through
                                // providers, so it always sees current values, not copies from
                                // creation time.
                                addJavascriptInterface(
                                    VakilinoAndroidBridge(
                                        onCancelAction = { scope.launch { dismissCheckout(onDismiss) } },
                                        onOrderCreatedAction = { orderId, planId ->
                                            scope.launch { savePendingOrderForCheckout(orderId, wpPaymentService, planId, verifiedUserId, activePendingOrderId) }
                                        },
                                        accessTokenProvider = { currentAccessToken.value },
                                        userIdProvider = { verifiedUserId },
                                        isOriginTrustedProvider = { isCurrentOriginTrusted.get() }
                                    ),
                                    "VakilinoAndroidBridge"
                                )
                                // Stored so the reload button and the reinitializer reach the
                                // current instance; a new epoch replaces it.
                                webViewInstance.value = this
                                // The only initial load. Later loads come from the page itself,
                                // the reload button or a new epoch.
                                loadUrl(checkoutUrl)
                            }
                        })
                    }
                    // The error panel is drawn after the WebView in the same Box, so it sits on
                    // top of the page.
                    webErrorMessage.value?.let { error ->
                        Column(
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(error, color = Color.White)
                            // Disabled while a retry is already running, which stops parallel
                            // reinitializations from this button.
                            Button(onClick = { scope.launch { reinitializer() } }, enabled = !isRetryingSession.value, content = `ComposableSingletons$VakilinoCheckoutWebViewDialogKt`.retryButtonLabel)
                            // Calls onDismiss directly, without going through dismissCheckout.
                            Button(onClick = onDismiss, content = `ComposableSingletons$VakilinoCheckoutWebViewDialogKt`.closeButtonLabel)
                        }
                    }
                    // Drawn last, so while an order is checked it covers both the WebView and the
                    // error panel.
                    VerifyingOverlay(isVerifyingOrder.value)
                }
            }
        }
    }
}

/**
 * Outside any Row or Column receiver, this call picks the plain AnimatedVisibility overload with
 * its default fade-and-expand enter and shrink-and-fade exit.
 */
@Composable
private fun VerifyingOverlay(visible: Boolean) {
    AnimatedVisibility(visible = visible, content = `ComposableSingletons$VakilinoCheckoutWebViewDialogKt`.verifyingPaymentOverlay)
}
