/*
 * Builds the app's root screen from three pieces of state. The splash runs until its callback
 * clears showSplash. A background lookup of the saved session then sets sessionChecked, and
 * currentUser picks either the sign-in screen or the signed-in frame. The tab and the three
 * overlay flags are held here as MutableState objects and handed down, so the drawer, back
 * handler, deep-link collector and sign-out path all write the same values. Both sign-in paths
 * start a background refresh of avatar and subscription. Sign-out clears storage first and only
 * then resets the state, which brings back the sign-in screen.
 */
package com.example

import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.data.AppDatabase
import com.example.data.AuthRepository
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.data.User
import com.example.data.UserSessionManager
import com.example.ui.components.LiquidGlassBottomBar
import com.example.ui.components.QavaninPopupDialog
import com.example.ui.components.ScreenTab
import com.example.ui.components.SubscriptionRequiredDialog
import com.example.ui.screens.AdliranScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.ChatbotScreen
import com.example.ui.screens.DrawerMenu
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.SubscriptionPlansScreen
import com.example.ui.screens.closeDrawerOnExit
import com.example.ui.screens.closeDrawerThenNavigate
import com.example.util.NotificationHelper
import com.example.util.PaymentDeepLinkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's frame: the intro splash, then the restored session or sign-in, then the tabs with the
 * side menu, the bottom bar, the overlays (plans, profile, settings) and the paywall dialog.
 */
@Composable
fun MainAppStructure() {
    // The remembered objects below keep the application context, which is not tied to the
    // activity, so they hold no activity reference across recompositions.
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Each of these is built once and reused on recomposition. The repository shares this session
    // manager, and the restore step below uses the same database's DAO.
    val sessionManager = remember { UserSessionManager(appContext) }
    val database = remember { AppDatabase.getDatabase(appContext) }
    val authRepository = remember { AuthRepository(appContext, database.userDao(), sessionManager) }

    // rememberSaveable keeps this across activity recreation, so the splash plays once per run.
    // The other flags use plain remember and start over, so the session is looked up again after
    // recreation.
    var showSplash by rememberSaveable { mutableStateOf(true) }
    var sessionChecked by remember { mutableStateOf(false) }
    var currentUser by remember { mutableStateOf<User?>(null) }
    // These are MutableState objects rather than delegated vars so they can be passed by reference
    // to SignedInContent and the deep-link collector, which write them directly.
    val currentTab = remember { mutableStateOf(ScreenTab.HOME) }
    val subscriptionPlansActive = remember { mutableStateOf(false) }
    val profileActive = remember { mutableStateOf(false) }
    val settingsActive = remember { mutableStateOf(false) }
    // Holds the WebView that AdliranScreen reports through onWebViewCreated and gets back as view,
    // so returning to that tab can reuse it while this composable lives.
    val adliranWebView = remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so the effect is set up once and its dispose handler, given the WebView
    // holder, runs only when this composable leaves composition.
    DisposableEffect(Unit) { AdliranWebViewDisposable(adliranWebView) }

    // Collects payment deep-link events for as long as this composable lives. The collector is
    // handed the three overlay flags to write to.
    LaunchedEffect(Unit) {
        PaymentDeepLinkManager.events.collect(PaymentDeepLinkCollector(subscriptionPlansActive, settingsActive, profileActive))
    }

    // Avatar and subscription catch up in the background once a user is known.
    val onSignedIn: (User, String?) -> Unit = { user, uuid ->
        scope.launch(Dispatchers.IO) { refreshAfterSignIn(appContext, sessionManager, authRepository, user, uuid) }
    }

    LaunchedEffect(Unit) {
        // Reads the saved session off the main thread. A non-null pair carries the user first and
        // an id second. onSignedIn prefers that id over the cached one.
        val restored = withContext(Dispatchers.IO) { restoredPair(sessionManager, database.userDao(), appContext) }
        if (restored != null) {
            currentUser = restored.first
            onSignedIn(restored.first, restored.second)
        }
        // This is set even when nothing was restored, so the when below moves from the blank state
        // to the sign-in screen. Until then, a finished splash shows nothing.
        sessionChecked = true
    }

    // Log out and delete account (the settings' second call site) both end at the sign-in screen.
    val signOut: (deleteAccount: Boolean) -> Unit = { deleteAccount ->
        scope.launch {
            // Storage is cleared on IO, and this coroutine waits for that before resetting state
            // on the main thread. Deleting and plain logout differ only in which clearing helper
            // runs.
            withContext(Dispatchers.IO) {
                if (deleteAccount) clearSessionAndCacheAgain(sessionManager, appContext)
                else clearSessionAndCache(sessionManager, appContext)
            }
            // The next user therefore starts on home with no overlay open. currentUser is cleared
            // last, and that is the write that swaps the UI to AuthScreen.
            currentTab.value = ScreenTab.HOME
            subscriptionPlansActive.value = false
            profileActive.value = false
            settingsActive.value = false
            currentUser = null
        }
    }

    // Forces right-to-left layout for the whole frame, whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Copied into a local val so the non-null smart cast works in the else branch; a
            // delegated var cannot be smart-cast.
            val user = currentUser
            // The order matters. The splash wins over everything, nothing is drawn until the
            // session check ends, and only then is the user read. Example: a restored user whose
            // splash is still playing sees the splash end and goes straight to the tabs, never the
            // sign-in screen.
            when {
                showSplash -> SplashScreen(onTimeout = { showSplash = false })
                !sessionChecked -> Unit
                user == null -> AuthScreen(
                    onAuthSuccess = { signedIn ->
                        currentUser = signedIn
                        onSignedIn(signedIn, null)
                    }
                )
                else -> SignedInContent(
                    user = user,
                    currentTab = currentTab,
                    subscriptionPlansActive = subscriptionPlansActive,
                    profileActive = profileActive,
                    settingsActive = settingsActive,
                    adliranWebView = adliranWebView,
                    onUserUpdated = { currentUser = it },
                    onLogout = { signOut(false) },
                    onDeleteAccount = { signOut(true) }
                )
            }
        }
    }
}

/**
 * Runs on the caller's IO coroutine. The restored id is used if given, otherwise the cached one.
 * With no usable id, only the cached subscription is refreshed; otherwise the avatar sync runs
 * before the subscription refresh. runCatching swallows any failure, so a failed refresh leaves
 * the session and UI as they were.
 */
private suspend fun refreshAfterSignIn(
    context: Context,
    sessionManager: UserSessionManager,
    authRepository: AuthRepository,
    user: User,
    restoredUuid: String?
) {
    val uuid = restoredUuid ?: sessionManager.getCachedSupabaseUserId()
    runCatching {
        if (uuid.isNullOrBlank()) {
            refreshCachedSubscription(sessionManager, context)
        } else {
            syncUserAvatar(context, user, authRepository, uuid)
            refreshSubscriptionUntilActive(context, uuid)
        }
    }
}

/**
 * Draws the signed-in frame: a drawer around a NavHost of tab and overlay routes, the animated
 * bottom bar, a back handler and two dialogs. Screens are chosen only by writing currentTab or an
 * overlay flag; the effect keyed on them then moves the NavHost. The nav controller and drawer are
 * remembered here, so they start fresh after each new sign-in.
 */
@Composable
private fun SignedInContent(
    user: User,
    currentTab: MutableState<ScreenTab>,
    subscriptionPlansActive: MutableState<Boolean>,
    profileActive: MutableState<Boolean>,
    settingsActive: MutableState<Boolean>,
    adliranWebView: MutableState<WebView?>,
    onUserUpdated: (User) -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val navController = rememberNavController()
    val drawerState: DrawerState = rememberDrawerState(DrawerValue.Closed)
    // tryConsumeFeature on this manager decides whether each of the two portals may open.
    val limitManager = remember { SubscriptionLimitManager.getInstance(appContext) }
    // Driven by the portal's scroll direction and set back to true whenever a tab is chosen.
    var bottomBarVisible by remember { mutableStateOf(true) }
    var showQavaninPortal by remember { mutableStateOf(false) }
    // True while any overlay flag is set. It hides the bottom bar and enables the back handler.
    val overlayActive = subscriptionPlansActive.value || profileActive.value || settingsActive.value

    // Keyed on the tab and all three flags, so writing any one of them reruns navigateToActiveTab,
    // which receives all four.
    LaunchedEffect(currentTab.value, subscriptionPlansActive.value, profileActive.value, settingsActive.value) {
        navigateToActiveTab(navController, subscriptionPlansActive, profileActive, settingsActive, currentTab)
    }

    // Used by the bottom bar and the home screen's cases link. Example: tapping the portal from
    // home calls tryConsumeFeature, and if that returns false nothing changes. Tapping it again
    // while already on it short-circuits before the call, so it costs no use.
    val onTabSelected: (ScreenTab) -> Unit = { tab ->
        // Each entry to the judicial portal spends one of its free uses.
        val allowed = tab != ScreenTab.ADLIRAN || currentTab.value == ScreenTab.ADLIRAN ||
            limitManager.tryConsumeFeature(RestrictedFeature.ADLIRAN_PORTAL)
        if (allowed) {
            // A chosen tab clears every overlay so that the tab's own route shows. The bar is
            // shown again, and any open drawer is closed in the background.
            currentTab.value = tab
            subscriptionPlansActive.value = false
            profileActive.value = false
            settingsActive.value = false
            bottomBarVisible = true
            scope.launch { closeDrawerIfOpen(drawerState) }
        }
    }

    // Swipe gestures are enabled only while the drawer is open, so it can be swiped shut but not
    // open; it opens through the home screen's onOpenDrawer.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            DrawerMenu(
                user,
                { scope.launch { closeDrawer(drawerState) } },
                { scope.launch { closeDrawerThenNavigate(drawerState) { profileActive.value = true } } },
                { scope.launch { closeDrawerThenNavigate(drawerState) { settingsActive.value = true } } },
                { scope.launch { closeDrawerThenNavigate(drawerState) { subscriptionPlansActive.value = true } } },
                {
                    scope.launch {
                        closeDrawerThenNavigate(drawerState) {
                            // The dialog flag is set only when a use is granted, so a refused use
                            // leaves the screen unchanged.
                            if (limitManager.tryConsumeFeature(RestrictedFeature.QAVANIN_PORTAL)) showQavaninPortal = true
                        }
                    }
                },
                {
                    scope.launch {
                        // Logout waits for closeDrawerOnExit in the same coroutine before onLogout
                        // starts the sign-out.
                        closeDrawerOnExit(drawerState)
                        onLogout()
                    }
                }
            )
        }
    ) {
        Box(modifier = Modifier.fillMaxSize().testTag("main_app_structure")) {
            // Routes are the tab enum names plus three fixed strings for the overlays. The start
            // destination matches currentTab's initial value, HOME.
            NavHost(
                navController = navController,
                startDestination = ScreenTab.HOME.name,
                modifier = Modifier.fillMaxSize()
            ) {
                composable(ScreenTab.HOME.name) {
                    HomeScreen(
                        currentUser = user,
                        onOpenProfile = { profileActive.value = true },
                        onOpenCases = { onTabSelected(ScreenTab.CASES) },
                        onLogout = onLogout,
                        onOpenAdminPanel = {},
                        onSchedulesChanged = { NotificationHelper.enqueuePeriodicReminderSync(appContext) },
                        onOpenDrawer = { scope.launch { openDrawer(drawerState) } }
                    )
                }
                composable(ScreenTab.ADLIRAN.name) {
                    AdliranScreen(
                        onBack = { currentTab.value = ScreenTab.HOME },
                        view = adliranWebView.value,
                        onWebViewCreated = { adliranWebView.value = it },
                        expanded = bottomBarVisible,
                        onScrollDirection = { bottomBarVisible = it }
                    )
                }
                composable(ScreenTab.LIBRARY.name, content = ComposableSingletonsMainActivity.lambda_library_screen)
                composable(ScreenTab.CASES.name, content = ComposableSingletonsMainActivity.lambda_cases_screen)
                composable(ScreenTab.SCANNER.name, content = ComposableSingletonsMainActivity.lambda_scanner_screen)
                composable(ScreenTab.CHATBOT.name) {
                    ChatbotScreen(currentUser = user)
                }
                composable("profile") {
                    // Each overlay closes by clearing its own flag. Profile edits go up through
                    // onUserUpdated into the parent's currentUser.
                    ProfileScreen(currentUser = user, onUpdateUser = onUserUpdated, onBack = { profileActive.value = false })
                }
                composable("subscription_plans") {
                    SubscriptionPlansScreen(currentUser = user, onBack = { subscriptionPlansActive.value = false })
                }
                composable("settings") {
                    SettingsScreen(
                        user = user,
                        onNavigateBack = { settingsActive.value = false },
                        onLogout = onLogout,
                        onDeleteAccount = onDeleteAccount
                    )
                }
            }

            // The bar slides in from below by its own height and out the same way. It is hidden
            // while an overlay is open or after the portal has scrolled it away.
            AnimatedVisibility(
                visible = !overlayActive && bottomBarVisible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut()
            ) {
                LiquidGlassBottomBar(currentTab = currentTab.value, onTabSelected = onTabSelected)
            }
        }
    }

    // Composed after the NavHost, so this handler is asked before the NavHost's own back handling.
    BackHandler(enabled = drawerState.isOpen || overlayActive || currentTab.value != ScreenTab.HOME) {
        // Unwinds one layer per press: the drawer, then plans, profile and settings, and finally
        // back to home. On home with nothing open, the handler is disabled, so the press goes on
        // to earlier handlers.
        when {
            drawerState.isOpen -> scope.launch { closeDrawer(drawerState) }
            subscriptionPlansActive.value -> subscriptionPlansActive.value = false
            profileActive.value -> profileActive.value = false
            settingsActive.value -> settingsActive.value = false
            else -> currentTab.value = ScreenTab.HOME
        }
    }

    if (showQavaninPortal) {
        // The flag is set only after a portal use was granted, and dismissing the dialog clears
        // it.
        QavaninPopupDialog(onDismiss = { showQavaninPortal = false })
    }

    // Shown while a blocked feature is named; its buy button opens the plans route.
    SubscriptionRequiredDialog(onUpgrade = { subscriptionPlansActive.value = true })
}
