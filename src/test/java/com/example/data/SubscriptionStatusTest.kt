/*
 * Tests SubscriptionManager.refreshSubscription through the Supabase client. Each test signs up a
 * user and may add a subscriptions row for them, then checks the returned SubscriptionStatus and
 * that the manager's published subscriptionStatus matches it. The manager is a shared instance, so
 * setUp clears its cache. tearDown drops any testWpQueryOverride, which replaces the site lookup
 * in one test. Other checks cover the site service's lenient boolean parsing and the status after
 * the session is cleared.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.stubs.StandInServer
import com.example.stubs.SupabaseStandIn
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubscriptionStatusTest {
    @get:Rule
    val server = StandInServerRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var manager: SubscriptionManager

    @Before
    fun setUp() {
        SupabaseClient.appContext = ctx
        manager = SubscriptionManager.getInstance(ctx).also { it.clearCache(true) }
    }

    @After
    fun tearDown() {
        manager.testWpQueryOverride = null
    }

    /**
     * Creates the account, reads the new user id and saves it in UserSessionManager, so the
     * session side sees a signed-in user.
     */
    private fun signUp(email: String): String = runBlocking {
        SupabaseClient.client.auth.signUpWith(Email) { this.email = email; password = "secret-123" }
        SupabaseClient.client.auth.currentUserOrNull()!!.id.also { UserSessionManager(ctx).saveSession(it, "کاربر", email, "") }
    }

    /** Test code only: the server-side row that makes a user paid. */
    private fun insertSubscription(uid: String, endDate: String) = SupabaseStandIn.insertRow("subscriptions", buildJsonObject {
        put("id", "sub_$uid"); put("user_id", uid); put("plan_type", "3month")
        put("start_date", "2024-01-01T00:00:00Z"); put("end_date", endDate); put("is_active", true)
    })

    /**
     * 40 days is 3,456,000,000 ms, which is above Int.MAX_VALUE, so the 40L keeps the product in
     * Long.
     */
    private fun future() = manager.formatMillisToIsoUtc(System.currentTimeMillis() + 40L * 24 * 3600 * 1000)

    @Test
    fun signedInUserWithoutSubscriptionIsNotActive() = runBlocking {
        val uid = signUp("free@example.com")
        val status = manager.refreshSubscription(uid, force = true)

        assertEquals(SubscriptionStatus.Inactive, status)
        assertEquals(status, manager.subscriptionStatus.value)
        // Even with no row, the subscriptions table, the auth user and the site's subscription
        // endpoint are all queried; the request list serves as the failure message.
        val asked = StandInServer.requests.toList()
        assertTrue(asked.toString(), "GET supabase.example/rest/v1/subscriptions" in asked)
        assertTrue(asked.toString(), "GET supabase.example/auth/v1/user" in asked)
        assertTrue(asked.toString(), "GET shop.example/wp-json/vakilino/v1/subscription" in asked)
        assertTrue(manager._plans.value.map { it.plan_type }.containsAll(listOf("1month", "12month")))
    }

    @Test
    fun activeRowCountsOnlyWhileItsEndDateIsInTheFuture() = runBlocking {
        val paid = signUp("paid@example.com")
        insertSubscription(paid, future())
        val active = manager.refreshSubscription(paid, force = true)
        assertTrue(active.toString(), active is SubscriptionStatus.Active)
        // The day count equals the 40-day offset used by future().
        assertEquals(40, (active as SubscriptionStatus.Active).remainingDays)

        val lapsed = signUp("lapsed@example.com")
        // A row still marked active but with a past end date reads as Expired.
        insertSubscription(lapsed, "2025-01-01T00:00:00Z")
        val expired = manager.refreshSubscription(lapsed, force = true)
        assertTrue(expired.toString(), expired is SubscriptionStatus.Expired)
    }

    @Test
    fun siteResultMarkedActiveNeedsAFutureEndDate() = runBlocking {
        val uid = signUp("orphan@example.com")
        // The orphan-order recheck reports isActive with 30 days left but an old or missing end date.
        for (end in listOf("2025-02-01T00:00:00Z", null)) {
            manager.testWpQueryOverride = { id, _ -> Result.success(WpSubscriptionResult(true, id, true, "1month", null, end, 30L)) }
            // Neither a past nor a missing end date makes the user Active, despite the active flag
            // and the days left.
            assertFalse(manager.refreshSubscription(uid, force = true) is SubscriptionStatus.Active)
        }
        // Only a future end date lets the same site result count as Active.
        manager.testWpQueryOverride = { id, _ -> Result.success(WpSubscriptionResult(true, id, true, "1month", null, future(), 40L)) }
        assertTrue(manager.refreshSubscription(uid, force = true) is SubscriptionStatus.Active)
    }

    @Test
    fun emptyActiveFlagFromTheSiteReadsFalse() {
        val service = VakilinoWordpressPaymentService.getInstance(ctx)
        // An empty string reads as false, while a non-empty word such as paid reads as true.
        assertFalse(service.optFlexibleBoolean(JSONObject("""{"active":""}"""), arrayOf("active"), defaultValue = false))
        assertTrue(service.optFlexibleBoolean(JSONObject("""{"active":"paid"}"""), arrayOf("active")))
    }

    @Test
    fun signOutLeavesTheUserNotActive() = runBlocking {
        val uid = signUp("leaving@example.com")
        insertSubscription(uid, future())
        assertTrue(manager.refreshSubscription(uid, force = true) is SubscriptionStatus.Active)

        val session = UserSessionManager(ctx)
        // Clearing the session alone, with no refresh, moves the published status to NotLoggedIn.
        session.clearSession()

        assertEquals(SubscriptionStatus.NotLoggedIn, manager.subscriptionStatus.value)
        // The paid row still exists, yet a refresh with the cached id after sign-out is not
        // Active.
        assertFalse(manager.refreshSubscription(session.getCachedSupabaseUserId()) is SubscriptionStatus.Active)
    }
}
