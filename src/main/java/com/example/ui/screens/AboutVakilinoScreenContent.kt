/*
 * Builds the About screen: a top bar with a back action over a scrolling column holding the logo,
 * title, three cards and a tappable trust-seal box. Tapping the seal sets local state that shows
 * EnamadSealDialog. That dialog loads the seal page in a WebView and can switch to an error panel
 * or a browser-confirmation panel. The team section keeps its angle, fling speed and last tick
 * angle in remembered state. Drags change the angle directly, a coroutine running spinWithTicks
 * carries the motion on after release, and every recomposition places each card around a circle
 * from the current angle.
 */
package com.example.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import com.example.R
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateDark
import com.example.ui.theme.SlateLight
import com.example.ui.theme.SlateMedium
import com.example.util.LuxuryTickSynthesizer
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal val AboutChampagneGold = Color(0xFFE8D3A2)
/**
 * Short alias for the object that holds the shared composable lambdas used below as section
 * contents, icons and button labels.
 */
private val AboutSingletons = `ComposableSingletons$AboutVakilinoScreenKt`
/**
 * The WebView and the browser intent use the same constant, so both always open the same page.
 */
private const val ENAMAD_URL = "https://trustseal.enamad.ir/?domain=vakilinoo.ir"

/**
 * About the app, opened from the About row of Settings: the product story, the capability
 * matrix, the team wheel and the eNamad trust seal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutVakilinoScreen(onBack: () -> Unit) {
    // While true, the seal dialog is shown; the dialog's dismiss sets it back to false.
    var showEnamad by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxSize().background(SlateDark).testTag("about_vakilino_screen")) {
        TopAppBar(
            title = { Text("درباره وکیلینو", color = AboutChampagneGold, fontWeight = FontWeight.Bold) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "بازگشت", tint = AboutChampagneGold)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = SlateMedium)
        )
        // Only this inner column scrolls; the top bar above it stays in place.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.logo_transparent),
                contentDescription = "وکیلینو",
                modifier = Modifier.size(96.dp)
            )
            Text("وکیلینو", color = AboutChampagneGold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("دستیار هوشمند وکلا", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            AboutCard(AboutSingletons.productNarrativeSection)
            AboutCard(AboutSingletons.capabilitiesSection)
            AboutCard(AboutSingletons.teamMembersSection)
            // The clip comes before clickable so the touch ripple keeps to the rounded corners.
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .clickable { showEnamad = true }
                    .testTag("about_enamad_seal")
            ) {
                AboutSingletons.enamadSealBox()
            }
            Text("برای مشاهده نماد اعتماد الکترونیکی روی آن بزنید", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
        }
    }
    // The dialog opens in its own window, so placing it outside the Column does not affect the
    // layout.
    if (showEnamad) EnamadSealDialog(onDismiss = { showEnamad = false })
}

@Composable
private fun AboutCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // The section content is passed straight through, so each section sets its own padding and
    // spacing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = SlateMedium),
        content = content
    )
}

@Composable
fun AboutProductNarrativeSection() {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("داستان وکیلینو", color = AboutChampagneGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            "وکیلینو برای وکیلی ساخته شده که میان پرونده‌ها، جلسات دادگاه و متن قوانین وقت کم دارد. " +
                "پرونده‌ها، قرارها، کتابخانه قوانین، اسکن اسناد و گفتگو با دستیار هوشمند در یک جا کنار هم آمده‌اند " +
                "تا کار روزانه حقوقی ساده‌تر، سریع‌تر و منظم‌تر شود؛ اطلاعات شما روی دستگاه خودتان می‌ماند و با پشتیبان‌گیری کامل قابل انتقال است.",
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 13.sp,
            lineHeight = 22.sp
        )
    }
}

/**
 * Pairs of title and detail, shown two per row in the matrix.
 */
private val capabilities = listOf(
    "مدیریت پرونده‌ها" to "طرفین، جلسات، رویدادها و پیوست‌ها",
    "تقویم و یادآور" to "قرارها با یادآوری پیش از جلسه",
    "کتابخانه قوانین" to "جستجوی مواد، نشان‌ها و یادداشت‌ها",
    "اسکنر اسناد" to "اسکن، برش و استخراج متن",
    "دستیار هوشمند" to "پاسخ حقوقی متناسب با شما",
    "پشتیبان‌گیری" to "پشتیبان کامل، انتقال و بازیابی"
)

@Composable
fun AboutCapabilitiesMatrixSection() {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("قابلیت‌ها", color = AboutChampagneGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Six entries give three rows. With an odd count the last row would hold one card whose
        // weight(1f) fills the whole width.
        capabilities.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (title, detail) ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(SlateLight, RoundedCornerShape(12.dp))
                            .border(1.dp, AboutChampagneGold.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                            .padding(10.dp)
                    ) {
                        Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * Pairs of drawable and name. The count sets the spacing on the wheel: 360 / 2 puts the two cards
 * 180° apart.
 */
private val teamMembers = listOf(
    R.drawable.behnam_gharjeloo to "بهنام قرجه‌لو",
    R.drawable.nafas_asadi to "نفس اسدی"
)

/** Degrees of wheel turn per pixel of drag. */
private const val DEGREES_PER_PX = 0.35f

/**
 * The team as a wheel of cards: a drag turns it, and on release it spins on with ticks
 * (spinWithTicks) until it slows down.
 */
@Composable
fun AboutTeamMembers3DSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as State objects instead of delegated values so they can be passed to spinWithTicks,
    // which reads and writes them outside composition.
    val rotationAngle = remember { mutableStateOf(0f) }
    val dragVelocity = remember { mutableStateOf(0f) }
    val lastTickAngle = remember { mutableStateOf(0f) }
    // Holds the running spin so that a new drag or leaving composition can cancel it.
    var spinJob by remember { mutableStateOf<Job?>(null) }
    // The tick sound is prepared once when the section appears, and any spin still running is
    // cancelled when it goes.
    DisposableEffect(Unit) {
        LuxuryTickSynthesizer.prepare(context)
        onDispose { spinJob?.cancel() }
    }
    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "تیم وکیلینو",
            color = AboutChampagneGold,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth()
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .testTag("about_team_wheel")
                .pointerInput(Unit) {
                    // One tracker is created for the pointerInput block and reused across
                    // gestures; each drag start resets it.
                    val tracker = VelocityTracker()
                    detectHorizontalDragGestures(
                        onDragStart = {
                            spinJob?.cancel()
                            tracker.resetTracking()
                        },
                        onDragEnd = {
                            // px per second to degrees per millisecond
                            dragVelocity.value = tracker.calculateVelocity().x * DEGREES_PER_PX / 1000f
                            lastTickAngle.value = rotationAngle.value
                            spinJob = scope.launch { spinWithTicks(context, dragVelocity, rotationAngle, lastTickAngle) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            tracker.addPosition(change.uptimeMillis, change.position)
                            rotationAngle.value += dragAmount * DEGREES_PER_PX
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            teamMembers.forEachIndexed { index, (photo, name) ->
                val angle = rotationAngle.value + index * 360f / teamMembers.size
                val radians = Math.toRadians(angle.toDouble())
                // depth is 1 at the front and −1 at the back. Used as zIndex, it draws the front
                // card on top.
                val depth = cos(radians).toFloat()
                Column(
                    modifier = Modifier
                        .zIndex(depth)
                        .graphicsLayer {
                            // The sideways offset follows sin: at 90 degrees a card sits 90 dp to
                            // the right, and at 0 or 180 it is centred.
                            translationX = sin(radians).toFloat() * 90.dp.toPx()
                            // The card turns with its position, so it faces the viewer at 0
                            // degrees and is seen edge-on at 90.
                            rotationY = angle
                            // Scaling the camera distance by density keeps the same perspective on
                            // screens of any density.
                            cameraDistance = 14f * density
                            // Scale goes from 0.75 at the back to 1 at the front, for example
                            // 0.875 at depth 0. Alpha likewise goes from 0.45 to 1.
                            val s = 0.75f + 0.25f * (depth + 1f) / 2f
                            scaleX = s
                            scaleY = s
                            alpha = 0.45f + 0.55f * (depth + 1f) / 2f
                        }
                        .width(140.dp)
                        .background(SlateLight, RoundedCornerShape(18.dp))
                        .border(1.dp, AboutChampagneGold.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
                        .padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Image(
                        painter = painterResource(photo),
                        contentDescription = name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(96.dp).clip(CircleShape).border(2.dp, AboutChampagneGold, CircleShape)
                    )
                    Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/**
 * The eNamad verification page in a WebView, with reload and close; when it cannot load, retry
 * or open it in the browser (after a confirmation).
 */
@Composable
private fun EnamadSealDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Holds the live WebView so the reload button and the retry button can reach it; it is cleared
    // when that view is released.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // When the load fails, the error panel replaces the AndroidView, which releases the WebView.
    // Retry then works because clearing this flag brings the AndroidView back, and its factory
    // creates a fresh WebView that loads the page.
    var loadFailed by remember { mutableStateOf(false) }
    // The confirmation panel takes precedence over both the error panel and the WebView while this
    // is true.
    var confirmBrowser by remember { mutableStateOf(false) }
    // Turning off the platform width lets the Surface span the screen width minus its own padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(16.dp).fillMaxWidth().height(520.dp).testTag("about_enamad_dialog"),
            shape = RoundedCornerShape(22.dp),
            color = SlateMedium
        ) {
            Column {
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss, content = AboutSingletons.closeDialogIcon)
                    Text(
                        "نماد اعتماد الکترونیکی",
                        color = AboutChampagneGold,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center
                    )
                    // Clears the error state first. If the WebView was released, reload reaches
                    // nothing, and the re-created view loads the page itself.
                    IconButton(
                        onClick = {
                            loadFailed = false
                            webView?.reload()
                        },
                        content = AboutSingletons.reloadIcon
                    )
                }
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    if (confirmBrowser) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                "صفحه نماد اعتماد در مرورگر دستگاه باز می‌شود.",
                                color = Color.White,
                                textAlign = TextAlign.Center
                            )
                            Button(
                                onClick = {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ENAMAD_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                    onDismiss()
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = AboutChampagneGold, contentColor = Color.Black),
                                content = AboutSingletons.continueAndOpenButtonLabel
                            )
                            TextButton(onClick = { confirmBrowser = false }, content = AboutSingletons.cancelButtonLabel)
                        }
                    } else if (loadFailed) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("بارگذاری صفحه نماد اعتماد ممکن نشد.", color = Color.White, textAlign = TextAlign.Center)
                            Button(
                                onClick = {
                                    loadFailed = false
                                    webView?.loadUrl(ENAMAD_URL)
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = AboutChampagneGold, contentColor = Color.Black),
                                content = AboutSingletons.retryButtonLabel
                            )
                            OutlinedButton(onClick = { confirmBrowser = true }, content = AboutSingletons.openInBrowserButtonLabel)
                        }
                    } else {
                        AndroidView(
                            factory = { ctx ->
                                WebView(ctx).apply {
                                    webViewClient = object : WebViewClient() {
                                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                            // Only main-frame failures switch to the error panel;
                                            // failed subresources such as images or scripts are
                                            // ignored.
                                            if (request?.isForMainFrame == true) loadFailed = true
                                        }
                                    }
                                    // The factory runs each time the AndroidView enters
                                    // composition, so every new WebView loads the page once.
                                    loadUrl(ENAMAD_URL)
                                    webView = this
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            onRelease = { released ->
                                if (webView === released) webView = null
                                released.destroy()
                            }
                        )
                    }
                }
                // This bottom button stays visible under all three panels and always goes through
                // the confirmation panel before the browser opens.
                TextButton(
                    onClick = { confirmBrowser = true },
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    content = AboutSingletons.openInBrowserButtonLabel
                )
            }
        }
    }
}
