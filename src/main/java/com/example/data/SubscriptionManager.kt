/*
 * Works out the signed-in user's subscription status and publishes it through the
 * subscriptionStatus StateFlow. refreshSubscription runs under a mutex. It gathers candidate
 * records from loadUserSubscriptions (which also receives holders for the site's answer and the
 * account record), the site's answer and the encrypted local cache, then picks the active
 * candidate with the latest end date, caches it and publishes Active, Expired, Inactive or Error.
 * A memo of the last user checked lets later calls return the published status without asking
 * again unless forced. getInstance hands out one shared instance and rebinds the context used for
 * the preferences cache and the plan service.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.util.SecurityUtils
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Decides whether the signed-in user is subscribed. A user is Active only while some source (Supabase rows,
 * the Supabase account record, the site's subscription API, the local cache) shows an active record whose
 * end date lies in the future.
 */
class SubscriptionManager private constructor(context: Context?) {

    /**
     * Holds the application context when one is available, so a passed Activity is not kept. It is
     * volatile because getInstance can replace it from any thread.
     */
    @Volatile
    private var appContext: Context? = context?.let { it.applicationContext ?: it }

    /**
     * Starts as Loading and is exposed read-only through subscriptionStatus; it is internal, so
     * other code in the module can also set it.
     */
    internal val _subscriptionStatus = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.Loading)
    val subscriptionStatus: StateFlow<SubscriptionStatus> = _subscriptionStatus.asStateFlow()

    /**
     * Holds DEFAULT_PLANS until fetchPlans reads a non-empty list from the site.
     */
    internal val _plans = MutableStateFlow(DEFAULT_PLANS)

    /**
     * Together with checkedUserIdInSession, this lets refreshSubscription return the published
     * status for the same user without querying again; both are reset on sign-out and when no user
     * id is given.
     */
    @Volatile
    var hasCheckedInSession: Boolean = false

    @Volatile
    var checkedUserIdInSession: String? = null

    /** Test hooks: replace the Supabase rows query, the account record fetch and the site's subscription query. */
    @Volatile
    var testSupabaseQueryOverride: (suspend (String) -> List<SubscriptionDto>?)? = null

    @Volatile
    var testSupabaseAccountFetchOverride: (suspend (String, String) -> Pair<SubscriptionDto, SupabaseUserPurchaseRecord>?)? = null

    /**
     * Setting any one of the three hooks switches refreshSubscription into test mode.
     */
    @Volatile
    var testWpQueryOverride: (suspend (String, String) -> Result<WpSubscriptionResult>)? = null

    /**
     * Serializes refreshes, so a second caller waits and then usually finds the memo already set
     * for the same user.
     */
    private val refreshMutex = Mutex()

    /**
     * Falls back to SupabaseClient.appContext and keeps it; any failure while reading it gives
     * null instead of an exception.
     */
    private fun resolveContext(): Context? = appContext ?: try {
        SupabaseClient.appContext.also { appContext = it }
    } catch (_: Throwable) { null }

    /**
     * Null when no context can be found, in which case cache reads return null and cache writes do
     * nothing.
     */
    private fun prefs(): SharedPreferences? = resolveContext()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    suspend fun checkSubscription(supabaseUserId: String?, force: Boolean): SubscriptionStatus =
        refreshSubscription(supabaseUserId, force)

    /** Asks every source for [supabaseUserId] (unless already checked this session and not [force]) and publishes the result. */
    suspend fun refreshSubscription(supabaseUserId: String?, force: Boolean = false): SubscriptionStatus {
        // The id is trimmed, and blank, "null" or "0" count as signed out. " abc " is treated as
        // "abc", while "0" publishes NotLoggedIn and clears the memo.
        val uid = supabaseUserId?.trim()?.takeIf { it.isNotBlank() && it != "null" && it != "0" }
        if (uid == null) {
            hasCheckedInSession = false
            checkedUserIdInSession = null
            _subscriptionStatus.value = SubscriptionStatus.NotLoggedIn
            return SubscriptionStatus.NotLoggedIn
        }
        return refreshMutex.withLock {
            // The memo hit is checked inside the lock, so a caller that waited sees the result the
            // first caller stored.
            if (!force && hasCheckedInSession && checkedUserIdInSession == uid) return@withLock _subscriptionStatus.value
            // Loading is published only when the user changes, so a forced refresh for the same
            // user keeps showing the previous status until the new one is ready.
            if (checkedUserIdInSession != uid) _subscriptionStatus.value = SubscriptionStatus.Loading
            val ctx = resolveContext()
                ?: return@withLock SubscriptionStatus.Error("no context").also { _subscriptionStatus.value = it }

            // A failed token fetch becomes "", so the sources run without a token; cancellation is
            // still rethrown.
            val token = try { fetchFreshToken(ctx) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }.orEmpty()
            val isTestMode = testSupabaseQueryOverride != null || testSupabaseAccountFetchOverride != null || testWpQueryOverride != null
            // This starts as a failure, so if no source sets it and no candidates turn up, the
            // result is Error("not asked"), which is not memoized.
            val wpHolder = Ref.ObjectRef<Result<WpSubscriptionResult>>().apply { element = Result.failure(IllegalStateException("not asked")) }
            val target = Ref.ObjectRef<String>().apply { element = uid }
            val accountRecord = Ref.ObjectRef<SupabaseUserPurchaseRecord?>()
            // If loading throws, the rows are treated as empty, but whatever the holders received
            // before the throw is still used.
            val rows = try {
                coroutineScope { loadUserSubscriptions(this@SubscriptionManager, isTestMode, wpHolder, target, token, accountRecord, ctx) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Subscription sources failed: ${e.message}")
                emptyList()
            }

            val now = System.currentTimeMillis()
            val candidates = mutableListOf<Pair<SubscriptionDto, SupabaseUserPurchaseRecord?>>()
            // Every Supabase row is paired with the same account record, or with null when none
            // was found.
            rows.forEach { candidates.add(it to accountRecord.element) }
            // The site's answer counts only when it reports both success and active. A missing end
            // date becomes "", which parses to 0 and so never passes the filter below.
            wpHolder.element.getOrNull()?.takeIf { it.success && it.isActive }?.let { wp ->
                candidates.add(
                    SubscriptionDto(
                        id = "wp_sync", user_id = uid, plan_type = wp.planId ?: "monthly",
                        start_date = wp.startDate ?: formatMillisToIsoUtc(now), end_date = wp.endDate.orEmpty(),
                        is_active = true, payment_ref = "WP_SYNC"
                    ) to null
                )
            }
            // The cached copy competes on equal terms, so a cached record that ends later than
            // every fresh row wins.
            getLocalSubscription(uid)?.let { candidates.add(it to getLocalPurchaseRecord(uid)) }

            // Every source passes the same test: marked active and ending after now (0 = unreadable date).
            val best = candidates
                .filter { it.first.is_active && parseIsoTimestamp(it.first.end_date) > now }
                .maxByOrNull { parseIsoTimestamp(it.first.end_date) }
            // If one row ended yesterday and the cached copy ends next month, the cached copy is
            // Active. If every candidate has ended, the result is Expired with the latest end.
            // With no candidates at all, the result is Error if the site's query failed and
            // Inactive otherwise.
            val status = when {
                best != null -> {
                    // The winner is written back to the cache so a later check without network can
                    // still find it; the purchase record is saved only when the winner came with
                    // one.
                    saveLocalSubscription(uid, best.first)
                    best.second?.let { saveLocalPurchaseRecord(uid, it) }
                    buildActiveStatus(best.first, now, best.second ?: getLocalPurchaseRecord(uid))
                }
                candidates.isNotEmpty() -> {
                    val last = candidates.maxBy { parseIsoTimestamp(it.first.end_date) }.first
                    SubscriptionStatus.Expired(last, parseIsoTimestamp(last.end_date))
                }
                wpHolder.element.isFailure ->
                    SubscriptionStatus.Error(wpHolder.element.exceptionOrNull()?.message ?: "subscription check failed")
                else -> SubscriptionStatus.Inactive
            }
            // A failed check is asked again on the next refresh.
            hasCheckedInSession = status !is SubscriptionStatus.Error
            checkedUserIdInSession = uid
            _subscriptionStatus.value = status
            status
        }
    }

    /** Forgets the user's status and the local subscription cache (sign out). */
    fun clearCache(immediate: Boolean) {
        // Clears every key in the cache file, not just this user's. commit writes synchronously
        // for immediate, and apply writes in the background otherwise.
        hasCheckedInSession = false
        checkedUserIdInSession = null
        _subscriptionStatus.value = SubscriptionStatus.NotLoggedIn
        prefs()?.edit()?.clear()?.let { if (immediate) it.commit() else it.apply() }
    }

    fun isValidUuid(value: String?): Boolean = value != null && UUID_REGEX.matches(value.trim())

    /** Loads the site's plan list into _plans; keeps the current list when it cannot be read. */
    suspend fun fetchPlans(): List<SubscriptionPlanDto> {
        // Without a context, the current list is returned unchanged.
        val ctx = resolveContext() ?: return _plans.value
        val items = VakilinoWordpressPaymentService.getInstance(ctx).getPlans().getOrNull()
        // Only active plans with a non-blank id are kept, and the id also serves as plan_type.
        val plans = items.orEmpty().filter { it.isActive && it.id.isNotBlank() }.map {
            SubscriptionPlanDto(id = it.id, plan_type = it.id, duration_months = it.durationMonths, price = it.price)
        }
        if (plans.isNotEmpty()) _plans.value = plans
        return _plans.value
    }

    /**
     * An exact match on plan_type or id comes first; only then is the raw value parsed to a plan
     * type and matched, unless it parsed to UNKNOWN.
     */
    fun getPlanByType(planType: String): SubscriptionPlanDto? {
        val type = SubscriptionPlanType.fromRawValue(planType)
        return _plans.value.firstOrNull { it.plan_type == planType || it.id == planType }
            ?: _plans.value.firstOrNull { type != SubscriptionPlanType.UNKNOWN && it.type == type }
    }

    /** Epoch millis of an ISO-8601 date or date-time (UTC when no offset is given); 0 when unreadable. */
    fun parseIsoTimestamp(value: String?): Long {
        // Tries four forms in turn: a date-time with an offset, an instant ending in Z, a
        // date-time without a zone (a space may stand for T), read as UTC, and a bare date, read
        // as midnight UTC. Anything else gives 0, which every caller here treats as already ended.
        val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return 0L
        return try { OffsetDateTime.parse(text).toInstant().toEpochMilli() } catch (_: Exception) {
            try { Instant.parse(text).toEpochMilli() } catch (_: Exception) {
                try { LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli() } catch (_: Exception) {
                    try { LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() } catch (_: Exception) { 0L }
                }
            }
        }
    }

    /**
     * Whole seconds in UTC; milliseconds are dropped.
     */
    fun formatMillisToIsoUtc(millis: Long): String = ISO_UTC.format(Instant.ofEpochMilli(millis))

    /**
     * Adds calendar months in UTC, so the 31st plus one month lands on the last day of a shorter
     * month.
     */
    fun addMonthsToMillis(millis: Long, months: Int): Long =
        Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).plusMonths(months.toLong()).toInstant().toEpochMilli()

    /**
     * A stored value that fails to decrypt is used as stored; any other failure reads as null.
     */
    private fun readCached(key: String): String? = try {
        prefs()?.getString(key, null)?.let { raw -> try { SecurityUtils.decryptSensitiveData(raw) } catch (_: Throwable) { raw } }
    } catch (_: Throwable) { null }

    private fun writeCached(key: String, plain: String) {
        prefs()?.edit()?.putString(key, SecurityUtils.encryptSensitiveData(plain))?.apply()
    }

    /**
     * A record whose user_id differs from the key's user is ignored, as is one that does not
     * decode.
     */
    private fun getLocalSubscription(userId: String): SubscriptionDto? =
        readCached(KEY_SUB + userId)?.let { runCatching { JSON.decodeFromString<SubscriptionDto>(it) }.getOrNull() }
            ?.takeIf { it.user_id == userId }

    fun getLocalPurchaseRecord(userId: String): SupabaseUserPurchaseRecord? =
        readCached(KEY_RECORD + userId)?.let { runCatching { JSON.decodeFromString<SupabaseUserPurchaseRecord>(it) }.getOrNull() }
            ?.takeIf { it.user_id == userId }

    fun saveLocalSubscription(userId: String, subscription: SubscriptionDto) =
        writeCached(KEY_SUB + userId, JSON.encodeToString(SubscriptionDto.serializer(), subscription))

    fun saveLocalPurchaseRecord(userId: String, record: SupabaseUserPurchaseRecord) =
        writeCached(KEY_RECORD + userId, JSON.encodeToString(SupabaseUserPurchaseRecord.serializer(), record))

    /** Writes the subscription row to Supabase; the server may refuse it (logged, not thrown). */
    suspend fun syncSubscriptionToSupabase(userId: String, subscription: SubscriptionDto, record: SupabaseUserPurchaseRecord?) {
        try {
            // A timeout after six seconds returns null with no log line; only thrown errors are
            // logged.
            withTimeoutOrNull(6000L) { SupabaseClient.client.postgrest["subscriptions"].upsert(subscription) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Supabase subscription sync for $userId (${record?.order_id}) refused: ${e.message}")
        }
    }

    fun buildActiveStatus(subscription: SubscriptionDto, nowMs: Long, record: SupabaseUserPurchaseRecord?): SubscriptionStatus.Active {
        val endMs = parseIsoTimestamp(subscription.end_date)
        // Days left are rounded up: one millisecond left counts as 1 day, exactly two days as 2,
        // and a past end date as 0.
        val days = ((endMs - nowMs + DAY_MS - 1) / DAY_MS).coerceAtLeast(0L).toInt()
        // Uses the record's plan title when it is non-blank, otherwise the plan type's own title.
        val title = record?.plan_title?.takeIf { it.isNotBlank() } ?: subscription.type.titleFa
        return SubscriptionStatus.Active(subscription, endMs, days, title, record)
    }

    /** GET /rest/v1/subscriptions?user_id=eq.<uid> with the user's JWT; null when it cannot be read. */
    suspend fun fetchSubscriptionsDirectRest(userId: String, token: String?): List<SubscriptionDto>? {
        // A user id that is not a UUID returns null without a network call.
        if (!isValidUuid(userId)) return null
        return withContext(Dispatchers.IO) {
            try {
                val url = "${SupabaseClient.SUPABASE_URL}/rest/v1/subscriptions?select=*&user_id=eq.${URLEncoder.encode(userId.trim(), "UTF-8")}"
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 6000
                    setRequestProperty("apikey", SupabaseClient.SUPABASE_KEY)
                    // Without a token, the anon key is sent as the bearer.
                    setRequestProperty("Authorization", "Bearer ${token?.takeIf { it.isNotBlank() } ?: SupabaseClient.SUPABASE_KEY}")
                    setRequestProperty("Accept", "application/json")
                }
                try {
                    // A non-2xx response gives null; the finally block still disconnects on that
                    // early return.
                    if (conn.responseCode !in 200..299) return@withContext null
                    JSON.decodeFromString<List<SubscriptionDto>>(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Direct REST subscription query failed: ${e.message}")
                null
            }
        }
    }

    /** The purchase record the server keeps on the user's account (app_metadata.subscription, not user-writable). */
    suspend fun fetchSubscriptionFromSupabaseAccount(userId: String, token: String?): Pair<SubscriptionDto, SupabaseUserPurchaseRecord>? {
        // The test hook answers before the token check, so it runs even without a token.
        testSupabaseAccountFetchOverride?.let { return it(userId, token.orEmpty()) }
        if (token.isNullOrBlank()) return null
        return try {
            val user = withTimeoutOrNull(6000L) { SupabaseClient.client.auth.retrieveUser(token) } ?: return null
            // Both the user id and the record's own user_id must equal the requested user,
            // otherwise null is returned.
            if (user.id != userId) return null
            val raw = user.appMetadata?.get("subscription") as? JsonObject ?: return null
            val rec = JSON.decodeFromJsonElement(SupabaseUserPurchaseRecord.serializer(), raw)
            if (rec.user_id != userId) return null
            // order_id becomes the row id and purchased_at becomes created_at, so this record goes
            // through the same selection as the table rows.
            SubscriptionDto(
                id = rec.order_id, user_id = userId, plan_type = rec.plan_type, start_date = rec.start_date,
                end_date = rec.end_date, is_active = rec.is_active, payment_ref = rec.payment_ref, created_at = rec.purchased_at
            ) to rec
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Supabase account subscription fetch failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "SubscriptionManager"
        private const val PREFS_NAME = "vakilino_subscription_cache"
        private const val KEY_SUB = "subscription_"
        private const val KEY_RECORD = "purchase_record_"
        /**
         * Milliseconds in one day, used to round the days left up.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private val UUID_REGEX = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        private val ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
        /**
         * Unknown JSON keys are ignored, so extra server fields do not break decoding.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Shown until the site's plan list has been read. */
        val DEFAULT_PLANS: List<SubscriptionPlanDto> = listOf(
            SubscriptionPlanDto(id = "1month", plan_type = "1month", duration_months = 1),
            SubscriptionPlanDto(id = "3month", plan_type = "3month", duration_months = 3),
            SubscriptionPlanDto(id = "6month", plan_type = "6month", duration_months = 6),
            SubscriptionPlanDto(id = "12month", plan_type = "12month", duration_months = 12)
        )

        @Volatile
        private var instance: SubscriptionManager? = null

        fun getInstance(context: Context? = null): SubscriptionManager {
            // Double-checked creation under synchronized, so concurrent first calls share one
            // instance.
            val inst = instance ?: synchronized(this) {
                instance ?: SubscriptionManager(context).also { instance = it }
            }
            // Each call that passes a context rebinds the instance to it, so the latest context
            // wins.
            if (context != null) inst.appContext = context.applicationContext ?: context
            return inst
        }

        /** App start: binds the context and checks the cached user's subscription. */
        suspend fun initAsync(context: Context) {
            val manager = getInstance(context)
            // If the cached id cannot be read, it becomes null, and the refresh publishes
            // NotLoggedIn.
            val uid = try { UserSessionManager(context).getCachedSupabaseUserId() } catch (_: Throwable) { null }
            try {
                manager.refreshSubscription(uid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Initial subscription check failed: ${e.message}")
            }
        }
    }
}
