package com.example.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.data.SubscriptionManager
import com.example.data.SubscriptionStatus
import com.example.data.User
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h2000dp")
class SubscriptionPlansScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServerRule()).around(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            SubscriptionManager.getInstance(app).clearCache(true)
        }
    }).around(composeRule)

    /**
     * True when at least one node matches the given text; this is used as a polling condition
     * inside waitUntil.
     */
    private fun shows(text: String) = composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsTheSitePlansAndAsksASignedOutUserToSignInBeforeBuying() {
        composeRule.setContent { SubscriptionPlansScreen(User(fullName = "", phoneNumber = "", email = "", passwordHash = ""), {}) }
        // The prices come only from the site's plan list.
        composeRule.waitUntil(15_000) { shows("149000 تومان") && shows("1390000 تومان") }

        composeRule.onNodeWithTag("buy_3month").performClick()
        composeRule.waitUntil(15_000) { shows("ورود لازم است") }
        // Tapping buy while signed out must not leave the subscription status Active.
        assertFalse(SubscriptionManager.getInstance(app).subscriptionStatus.value is SubscriptionStatus.Active)
    }
}
