/*
 * Checks that texts and icons on the dark screens draw light pixels, and that two dialog buttons
 * are laid out apart and both take presses. Graphics run in native mode, so the real window is
 * rendered to a bitmap. pixels copies the part of the window under a node's bounds, and
 * assertReadable passes when any pixel there has a luminance above 0.4. registeredStart sets up an
 * account for an email before the launch; the payment test also prepares a failed pending order so
 * that the plans screen offers a retry as soon as it opens.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.LegalCase
import com.example.data.SubscriptionManager
import com.example.data.VakilinoWordpressPaymentService
import com.example.stubs.WordpressBillingStandIn
import com.example.ui.screens.pickedPortrait
import com.example.ui.screens.registeredUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Texts and buttons on the dark screens, as drawn when driven from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp", application = VakilinoApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadableScreensTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: VakilinoApp = ApplicationProvider.getApplicationContext()

    // A user with an account on the sign-in server, whose session the start finds.
    private fun registeredStart(email: String): ActivityScenario<MainActivity> {
        registeredUser(app, email)
        // launchSignedIn returns only once the bottom bar shows.
        return compose.launchSignedIn(app)
    }

    // What the window shows inside a node's bounds, drawn as the README's start command draws the screen.
    private fun ActivityScenario<MainActivity>.pixels(node: SemanticsNodeInteraction): IntArray {
        // Going idle first makes the bounds read here and the frame drawn below belong to the same
        // layout.
        compose.waitForIdle()
        val r = node.fetchSemanticsNode().boundsInWindow
        // The bounds are window pixels, matching the decor view's bitmap, and toInt drops
        // fractions; for example, a 200x48 node gives 9600 ints.
        val out = IntArray(r.width.toInt() * r.height.toInt())
        onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            // With the stride equal to the node's width, the node's rectangle is copied row by row
            // into out.
            bitmap.getPixels(out, 0, r.width.toInt(), r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
        }
        return out
    }

    // Text or an icon drawn on the black background is readable only if some of its pixels are light.
    private fun ActivityScenario<MainActivity>.assertReadable(node: SemanticsNodeInteraction) =
        assertTrue(pixels(node).any { Color.luminance(it) > 0.4f })

    @Test
    fun plansTitleAndStatusAndTheCaseAddEventButtonAreReadable() {
        // The case is inserted before the start so that the cases list shows it.
        runBlocking {
            AppDatabase.getDatabase(app).caseDao().insertCase(
                LegalCase(title = "پرونده خوانا", clientName = "موکل", opposingParty = "", description = "", filingDate = "1403/01/01", currentStatus = "در جریان")
            )
        }
        val scenario = compose.signedInStart(app)
        compose.openDrawer()
        compose.onNodeWithTag("drawer_item_subscription").performScrollTo().performClick()
        // Waiting for this status text makes sure the plans screen is drawn before its pixels are
        // read.
        compose.waitForText("اشتراک فعالی ندارید")
        scenario.assertReadable(compose.onNodeWithText("خرید اشتراک وکیلینو"))
        scenario.assertReadable(compose.onNodeWithTag("subscription_status"))
        scenario.pressBack()

        compose.onNodeWithTag("bottom_nav_tab_cases").performClick()
        compose.waitForText("پرونده خوانا")
        compose.onNodeWithText("پرونده خوانا").performClick()
        // The detail screen's add button shows only after the tap on the case, so the wait comes
        // before the pixels are read.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("افزودن اقدام")).fetchSemanticsNodes().isNotEmpty() }
        scenario.assertReadable(compose.onNodeWithContentDescription("افزودن اقدام"))
    }

    // On a narrow phone the dialog's buttons row wraps.
    @Config(qualifiers = "w360dp-h640dp")
    @Test
    fun zarinpalGatewayStepShowsBothButtonsApartAndEachCanBePressed() {
        val scenario = registeredStart("zarinpal@example.com")
        val wp = VakilinoWordpressPaymentService.getInstance(app)
        SubscriptionManager.getInstance(app).clearCache(true)
        // An order left pending by an earlier visit, which the gateway failed: the plans screen checks it at once.
        val uid = wp.getCurrentUserId()!!
        // The order is created through the payment service with the session's access token, and
        // getOrThrow fails the test if creation fails.
        val orderId = runBlocking { wp.createPayment(planId = "1month", authToken = wp.getSupabaseAccessToken()).getOrThrow().orderId }
        // The order is marked failed in the billing orders map; the ?. makes this line do nothing
        // if the map has no such id.
        WordpressBillingStandIn.orders[orderId]?.status = "failed"
        // The order is saved as pending for this user, so the plans screen finds it when it opens
        // and shows the retry button.
        wp.savePendingOrder(orderId, "1month", uid)

        compose.openDrawer()
        compose.onNodeWithTag("drawer_item_subscription").performScrollTo().performClick()
        compose.waitForText("تلاش مجدد")
        compose.onNodeWithText("تلاش مجدد").performClick()
        compose.onNodeWithText("انتقال به زرین‌پال").performClick()
        compose.waitForText("پس از پرداخت در درگاه، به برنامه بازگردید.")

        // Both buttons have to be on screen and clickable while the gateway step shows.
        val reopen = compose.onNodeWithText("باز کردن مجدد صفحه درگاه").assertIsDisplayed().assertHasClickAction()
        val close = compose.onNodeWithText("بستن و انصراف").assertIsDisplayed().assertHasClickAction()
        val a = reopen.fetchSemanticsNode().boundsInRoot
        val b = close.fetchSemanticsNode().boundsInRoot
        // The two buttons' rectangles in the root must not intersect, and the failure message
        // prints both.
        assertFalse("$a overlaps $b", a.overlaps(b))
        close.performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("zarinpal_dialog")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun drawerShowsTheProfilePhotoOnceItIsSetOnTheProfileScreen() {
        val scenario = registeredStart("drawer.photo@example.com")
        // pickedPortrait gives the file that the picker result below points to.
        val picked = pickedPortrait(app)
        // The drawer's avatar names itself only once it shows a loaded picture.
        val drawerPhoto = hasContentDescription("تصویر پروفایل") and hasAnyAncestor(hasTestTag("drawer_menu"))
        compose.openDrawer()
        // Before a photo is set, the unmerged tree has no node with this description inside the
        // drawer.
        assertTrue(compose.onAllNodes(drawerPhoto, useUnmergedTree = true).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithTag("drawer_item_profile").performScrollTo().performClick()
        compose.waitForTag("profile_screen")
        compose.onNodeWithText("تغییر عکس").performScrollTo().performClick()
        scenario.onActivity {
            // The next activity started for result is taken as the image picker and answered with
            // the portrait file's URI.
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        compose.waitForText("تأیید")
        compose.onNodeWithText("تأیید").performClick()
        // The confirm text disappearing is the sign that the photo was accepted.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithText("تأیید").assertDoesNotExist() }.isSuccess }
        scenario.pressBack()
        compose.waitForTag("home_screen")

        compose.openDrawer()
        // The drawer has to show the loaded photo after it is opened again.
        compose.waitUntil(20_000) { compose.onAllNodes(drawerPhoto, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
