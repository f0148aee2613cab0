package com.example

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasAnyAncestor
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.data.UserSessionManager
import com.example.ui.components.ScreenTab
import com.example.ui.screens.AdliranJavascriptBridge
import com.example.util.AdliranCredentialManager
import com.example.util.NotificationHelper
import com.example.util.PaymentDeepLinkManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app's start and navigation, driven through VakilinoApp and MainActivity as Android starts them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp", application = VakilinoApp::class)
class AppStartTest {
    /**
     * Order 0 makes the server the outer rule, so it is up before the Compose rule starts and
     * stays up until that rule has finished.
     */
    @get:Rule(order = 0)
    val server = StandInServerRule()

    /**
     * The empty rule launches no activity, so each test launches MainActivity through
     * ActivityScenario, as the system would.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: VakilinoApp = ApplicationProvider.getApplicationContext()

    /**
     * The !! fails the test at once if the manifest declares no launcher activity.
     */
    private fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun start(intent: Intent = launcherIntent()): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)

    private fun signedInStart(): ActivityScenario<MainActivity> = compose.signedInStart(app)

    @Test
    fun firstStartShowsSplashThenSignIn() {
        // With no saved session, the start has to go through sign-in rather than straight to home.
        runBlocking { UserSessionManager(app).clearSession() }
        // With the clock held, the splash cannot time out before the next line checks for it;
        // turning auto-advance back on lets it run through to the sign-in screen.
        compose.mainClock.autoAdvance = false
        start()
        compose.onNodeWithTag("splash_screen").assertExists()
        compose.mainClock.autoAdvance = true
        compose.waitForText("ورود به وکیلینو")
        // count includes nodes that are not displayed, so zero means the splash has left the tree,
        // not merely that it is hidden.
        assertEquals(0, compose.count { onAllNodes(hasTestTagOf("splash_screen")) })
    }

    @Test
    fun signUpThroughAuthScreenOpensHomeWithBottomBar() {
        runBlocking { UserSessionManager(app).clearSession() }
        start()
        compose.waitForText("ثبت\u200cنام جدید")
        compose.onNodeWithText("ثبت\u200cنام جدید").performClick()
        // field finds the editable node that carries this label or sits under it, so the input
        // goes to the text field and not to its label.
        compose.field("نام و نام خانوادگی").performTextInput("وکیل تازه")
        compose.field("شماره موبایل").performTextInput("09120000000")
        compose.field("نشانی ایمیل").performTextInput("new.lawyer@example.com")
        compose.field("کلمه عبور").performTextInput("Secret#2026")
        compose.onNodeWithText("ایجاد حساب و شروع").performClick()
        // The bottom bar's tag is the sign that sign-up succeeded and home has opened.
        compose.waitForTag("liquid_glass_bottom_bar")
        compose.onNodeWithTag("bottom_nav_tab_home").assertExists()
    }

    @Test
    fun adliranTabShowsThePortalAndSpendsItsFreeUses() {
        signedInStart()
        val limits = SubscriptionLimitManager.getInstance(app)
        // Comparing with the count read before the tap keeps the check independent of uses spent
        // earlier in the process.
        val before = limits.getUsedCount(RestrictedFeature.ADLIRAN_PORTAL)
        compose.onNodeWithTag("bottom_nav_tab_adliran").performClick()
        compose.waitForTag("adliran_screen_root")
        // For example, before = 0 must read 1 after the first visit.
        assertEquals(before + 1, limits.getUsedCount(RestrictedFeature.ADLIRAN_PORTAL))
        // Staying on the tab spends nothing more.
        compose.onNodeWithTag("bottom_nav_tab_adliran").performClick()
        assertEquals(before + 1, limits.getUsedCount(RestrictedFeature.ADLIRAN_PORTAL))
    }

    @Test
    fun adliranPortalPageGetsTheLoginScriptAndTheBridgeKeepsTheLogin() {
        val scenario = signedInStart()
        compose.onNodeWithTag("bottom_nav_tab_adliran").performClick()
        compose.waitForTag("adliran_screen_root")
        lateinit var webView: WebView
        // findWebView searches the decor view depth-first, and the !! fails the test if the screen
        // holds no WebView.
        scenario.onActivity { webView = findWebView(it.window.decorView)!! }
        // The host loads no page, so the portal's page is finished through the screen's own client.
        val portal = shadowOf(webView)
        portal.webViewClient.onPageFinished(webView, "https://adliran.ir/")
        // This is the last script the screen's client evaluated after the page finished; it has to
        // both read the saved credentials and save new ones through the bridge, and the failure
        // message shows the whole script.
        val script = portal.lastEvaluatedJavascript
        assertTrue(script, "AdliranBridge.getSavedCredentials()" in script && "AdliranBridge.saveCredentials(" in script)
        val bridge = portal.getJavascriptInterface("AdliranBridge") as AdliranJavascriptBridge
        // The national code is passed with spaces around it, and the stored value has to come back
        // without them.
        bridge.saveCredentials(" 0012345678 ", "Portal#2026", true)
        assertEquals("0012345678", AdliranCredentialManager(app).nationalCode)
        // getSavedCredentials answers with JSON, which is parsed here to check both fields
        // together.
        val saved = JSONObject(bridge.getSavedCredentials())
        assertEquals("0012345678" to "Portal#2026", saved.getString("nationalCode") to saved.getString("password"))
    }

    @Test
    fun adliranTabBeyondItsFreeUsesShowsThePaywall() {
        signedInStart()
        val limits = SubscriptionLimitManager.getInstance(app)
        // Recording maxFreeUses uses before the tap leaves no free use, so the tap is the first
        // one beyond the allowance.
        repeat(RestrictedFeature.ADLIRAN_PORTAL.maxFreeUses) { limits.recordUsageSilently(RestrictedFeature.ADLIRAN_PORTAL) }
        compose.onNodeWithTag("bottom_nav_tab_adliran").performClick()
        compose.waitForText("نیاز به اشتراک ویژه")
        // The portal's root must not be in the tree at all while the paywall shows.
        assertEquals(0, compose.count { onAllNodes(hasTestTagOf("adliran_screen_root")) })
        // Dismissing the prompt keeps it from lingering in the singleton after this test.
        limits.dismissUpgradePrompt()
    }

    @Test
    fun eachBottomBarTabOpensItsRouteAndBackReturnsHome() {
        val scenario = signedInStart()
        // Each tab is paired with a matcher that only its own screen shows.
        val marks = listOf(
            ScreenTab.LIBRARY to hasText("کتب و اسناد"),
            ScreenTab.CASES to hasText("پرونده‌ها"),
            ScreenTab.CHATBOT to hasTestTagOf("chat_input"),
            ScreenTab.SCANNER to hasContentDescription("گالری")
        )
        for ((tab, mark) in marks) {
            // The tag is built from the enum name in lower case, so CASES gives
            // bottom_nav_tab_cases.
            compose.onNodeWithTag("bottom_nav_tab_${tab.name.lowercase()}").performClick()
            // Both conditions are required: the target's mark is present and home is gone, so a
            // frame that still shows home during the switch does not pass.
            compose.waitUntil(20_000) { compose.count { onAllNodes(mark) } > 0 && compose.count { onAllNodes(hasTestTagOf("home_screen")) } == 0 }
            scenario.pressBack()
            compose.waitForTag("home_screen")
        }
    }

    @Test
    fun drawerEntriesRaiseTheirOverlaysAndBackClosesDrawerThenOverlay() {
        val scenario = signedInStart()
        compose.openDrawer()
        scenario.pressBack()
        // assertIsNotDisplayed throws while the close button is visible, and runCatching turns
        // that into a condition the wait can poll.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("drawer_close_button").assertIsNotDisplayed() }.isSuccess }
        // Home must still be present, so the back press closed only the drawer and did not also
        // pop a route.
        compose.onNodeWithTag("home_screen").assertExists()
        // Each pair is a drawer item's tag suffix and the tag of the screen that the item should
        // raise.
        for ((item, screen) in listOf("profile" to "profile_screen", "settings" to "settings_screen", "subscription" to "subscription_plans_screen")) {
            compose.openDrawer()
            compose.onNodeWithTag("drawer_item_$item").performScrollTo().performClick()
            compose.waitForTag(screen)
            // These screens replace the bottom bar, so no node of the bar may remain in the tree.
            assertEquals(0, compose.count { onAllNodes(hasTestTagOf("liquid_glass_bottom_bar")) })
            scenario.pressBack()
            compose.waitForTag("home_screen")
        }
    }

    @Test
    fun qavaninPortalOpensFromTheDrawerAndBackOnItsWindowClosesIt() {
        signedInStart()
        compose.openDrawer()
        compose.onNodeWithTag("drawer_item_qavanin").performScrollTo().performClick()
        // The portal opens in a window of its own, which isDialog matches.
        compose.waitUntil(20_000) { compose.count { onAllNodes(isDialog()) } > 0 }
        // The popup's own window has focus, so a device hands the back press to it.
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.waitUntil(20_000) { compose.count { onAllNodes(isDialog()) } == 0 }
        compose.onNodeWithTag("home_screen").assertExists()
    }

    @Test
    fun paywallUpgradeOverProfileShowsThePlansFirstAndBackReturnsToProfile() {
        val scenario = signedInStart()
        compose.openDrawer()
        compose.onNodeWithTag("drawer_item_profile").performScrollTo().performClick()
        compose.waitForTag("profile_screen")
        // Requesting the prompt directly raises the paywall over the profile screen without
        // spending any uses.
        SubscriptionLimitManager.getInstance(app).requestUpgradePrompt(RestrictedFeature.ADLIRAN_PORTAL)
        compose.waitForText("نیاز به اشتراک ویژه")
        // Limiting the match to nodes under a dialog picks the paywall's button and not a node
        // with the same text elsewhere.
        compose.onNode(hasText("خرید اشتراک ویژه") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForTag("subscription_plans_screen")
        // The plans screen takes profile's place instead of drawing over it, so the first back
        // press returns to profile and the second returns to home.
        assertEquals(0, compose.count { onAllNodes(hasTestTagOf("profile_screen")) })
        scenario.pressBack()
        compose.waitForTag("profile_screen")
        scenario.pressBack()
        compose.waitForTag("home_screen")
    }

    @Test
    fun paymentDeepLinkIntentOpensThePlansRoute() {
        // setClass points the intent at MainActivity directly, and the link's query carries an
        // order id and a status.
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("vakilino://payment-result?order_id=VK_deeplink_1&status=success"))
            .setClass(app, MainActivity::class.java)
        // Without a saved session, the start would stop at sign-in before reaching the plans.
        runBlocking { UserSessionManager(app).saveSession(UUID.randomUUID().toString(), "وکیل آزمایشی", "lawyer@example.com") }
        start(deepLink)
        try {
            compose.waitForTag("subscription_plans_screen")
        } finally {
            // consumeLatestEvent runs in finally, so the event held by PaymentDeepLinkManager
            // cannot reach later tests even when the wait fails.
            PaymentDeepLinkManager.consumeLatestEvent()
        }
    }

    @Test
    fun logOutFromTheDrawerReturnsToSignIn() {
        signedInStart()
        compose.openDrawer()
        compose.onNodeWithTag("drawer_item_logout").performScrollTo().performClick()
        compose.waitForText("ورود به وکیلینو")
        // Logging out must also drop the cached user, not only change the screen.
        assertTrue(UserSessionManager(app).getCachedUser() == null)
    }

    @Test
    fun periodicReminderSyncIsEnqueuedAtStart() {
        // With a synchronous executor, enqueued work runs on the calling thread instead of in the
        // background.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The test WorkManager replaces the one of the start that already ran, so the start runs again.
        app.onCreate()
        // The test scheduler may start the first period at once: wait until that run is over and the work is queued again.
        val info = compose.waitForValue {
            // singleOrNull gives null unless exactly one entry has this unique name, and takeIf
            // keeps the poll going until that entry is back in ENQUEUED.
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationHelper.PERIODIC_SYNC_WORK_NAME).get()
                .singleOrNull()?.takeIf { it.state == WorkInfo.State.ENQUEUED }
        }
        // A non-null periodicityInfo shows that the work was queued as periodic rather than
        // one-time.
        assertTrue(info.periodicityInfo != null)
    }
}

/** The launcher's start of a signed-in user: returns once the bottom bar shows. */
internal fun ComposeTestRule.launchSignedIn(app: VakilinoApp): ActivityScenario<MainActivity> =
    ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        .also { waitForTag("liquid_glass_bottom_bar") }

/** The same with a session saved on the device only, as a returning user's. */
internal fun ComposeTestRule.signedInStart(app: VakilinoApp): ActivityScenario<MainActivity> {
    // A new random id on each start, so every test gets a fresh session.
    runBlocking { UserSessionManager(app).saveSession(UUID.randomUUID().toString(), "وکیل آزمایشی", "lawyer@example.com") }
    // launchSignedIn returns only once the bottom bar shows, so the caller starts on home.
    return launchSignedIn(app)
}

/**
 * Returns the view itself if it is a WebView; otherwise it returns the first WebView found among a
 * group's children, taken in order and searched depth-first, or null if there is none.
 */
internal fun findWebView(v: View): WebView? = v as? WebView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

/**
 * The press goes through the activity's back dispatcher, so the app's registered back callbacks
 * handle it as they would a system back.
 */
internal fun ActivityScenario<MainActivity>.pressBack() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

private fun hasTestTagOf(tag: String) = androidx.compose.ui.test.hasTestTag(tag)

/**
 * Counts the matching nodes whether they are displayed or not, so 0 means that no node exists.
 */
private fun ComposeTestRule.count(query: ComposeTestRule.() -> androidx.compose.ui.test.SemanticsNodeInteractionCollection): Int =
    query().fetchSemanticsNodes().size

/**
 * waitUntil throws a timeout after 20 seconds if the tag never appears, which fails the test.
 */
internal fun ComposeTestRule.waitForTag(tag: String) =
    waitUntil(20_000) { onAllNodes(hasTestTagOf(tag)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Polls read until it gives a non-null value and returns the last value read.
 */
internal fun <T : Any> ComposeTestRule.waitForValue(read: () -> T?): T {
    var value: T? = null
    // The !! on the next line cannot fail: waitUntil returns only after this block has stored a
    // non-null value, and it throws otherwise.
    waitUntil(20_000) { value = read(); value != null }
    return value!!
}

/**
 * Matches an editable node whose own text, or an ancestor's text, contains the label.
 */
private fun ComposeTestRule.field(label: String): SemanticsNodeInteraction =
    onNode(hasSetTextAction() and (hasText(label) or hasAnyAncestor(hasText(label))), useUnmergedTree = false)

internal fun ComposeTestRule.openDrawer() {
    // The menu button is found by its content description.
    onNodeWithContentDescription("منو همبرگری").performClick()
    // The wait lasts until the close button is actually displayed, so the drawer's items can be
    // reached before the caller taps them.
    waitUntil(20_000) { runCatching { onNodeWithTag("drawer_close_button").assertIsDisplayed() }.isSuccess }
}
