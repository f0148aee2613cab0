/*
 * Checks the free quota kept by SubscriptionLimitManager and the dialog that follows its prompt.
 * setUp clears the shared subscription cache and every recorded limit, so each test starts with
 * full free uses. tryConsumeFeature returns whether the use is allowed, and when it refuses it
 * sets activeLimitPrompt to that feature. SubscriptionRequiredDialog shows while a prompt is set
 * and clears it on close or upgrade.
 */
package com.example.data

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.ui.components.SubscriptionRequiredDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubscriptionLimitTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered(app)).around(composeRule)

    private lateinit var limits: SubscriptionLimitManager

    @Before
    fun setUp() {
        SubscriptionManager.getInstance(app).clearCache(true)
        limits = SubscriptionLimitManager.getInstance(app)
        limits.clearAllLimits()
    }

    @Test
    fun freeUserGetsTwoDistinctUsesThenThePrompt() {
        // Two distinct item ids use up both free uses, so a third id is refused.
        assertTrue(limits.tryConsumeFeature(RestrictedFeature.CASES_MANAGEMENT, "case_1"))
        assertTrue(limits.tryConsumeFeature(RestrictedFeature.CASES_MANAGEMENT, "case_2"))
        assertFalse(limits.tryConsumeFeature(RestrictedFeature.CASES_MANAGEMENT, "case_3"))
        assertEquals(RestrictedFeature.CASES_MANAGEMENT, limits.activeLimitPrompt.value)
        limits.dismissUpgradePrompt()

        // A counted item opens again without a prompt; the AI assistant has no free use at all.
        assertTrue(limits.tryConsumeFeature(RestrictedFeature.CASES_MANAGEMENT, "case_1"))
        assertNull(limits.activeLimitPrompt.value)
        // Reopening a counted item spends nothing, and the remaining count stays at zero.
        assertEquals(0, limits.getRemainingCount(RestrictedFeature.CASES_MANAGEMENT))
        assertFalse(limits.tryConsumeFeature(RestrictedFeature.AI_ASSISTANT))
        assertEquals(RestrictedFeature.AI_ASSISTANT, limits.activeLimitPrompt.value)
    }

    @Test
    fun dialogShowsForThePromptAndClosesIt() {
        var upgraded = false
        composeRule.setContent { SubscriptionRequiredDialog(onUpgrade = { upgraded = true }) }
        // With no prompt set, the dialog is not shown.
        assertTrue(composeRule.onAllNodesWithText("خرید اشتراک ویژه").fetchSemanticsNodes().isEmpty())

        // A refused use raises the prompt; closing then clears it and removes the dialog.
        limits.tryConsumeFeature(RestrictedFeature.AI_ASSISTANT)
        composeRule.onNodeWithText("بستن").performClick()
        composeRule.waitForIdle()
        assertNull(limits.activeLimitPrompt.value)
        assertTrue(composeRule.onAllNodesWithText("بستن").fetchSemanticsNodes().isEmpty())

        // Raising it again and choosing upgrade runs onUpgrade and also clears the prompt.
        limits.tryConsumeFeature(RestrictedFeature.AI_ASSISTANT)
        composeRule.onNodeWithText("خرید اشتراک ویژه").performClick()
        assertTrue(upgraded)
        assertNull(limits.activeLimitPrompt.value)
    }
}
