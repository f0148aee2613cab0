/*
 * Tracks how often a user without an active subscription uses each restricted feature, and decides
 * whether one more use is allowed. Each user scope has a count and a set of distinct item keys per
 * feature key. That state is loaded once from encrypted JSON in SharedPreferences into an
 * in-memory cache, changed under one lock, and written back after each recorded use. Subscribers
 * skip all counting. Observers watch usageVersion, which is bumped on every change, and
 * activeLimitPrompt, which holds the feature that was blocked until the prompt is dismissed.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.example.util.SecurityUtils
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton manager that handles free/premium feature quota logic.
 *
 * Quota counters are stored encrypted per user scope in SharedPreferences
 * (`vakilino_feature_limits_store`).
 */
class SubscriptionLimitManager private constructor(context: Context?) {

    /**
     * Holds the application context when the given context has one, otherwise the context itself;
     * it is volatile because it is read and filled outside the lock.
     */
    @Volatile
    private var appContext: Context? = context?.let { it.applicationContext ?: it }

    /**
     * Optional hook for tests to supply a subscription status instead of
     * querying [SubscriptionManager].
     */
    @Volatile
    var subscriptionStatusOverrideForTest: (() -> SubscriptionStatus)? = null

    /**
     * Consulted first by resolveActiveUserKey; a null or blank result falls through to the normal
     * session lookup.
     */
    @Volatile
    var userIdOverrideForTest: (() -> String?)? = null

    /**
     * Guards memoryCache and the mutable state objects inside it; every quota read or change runs
     * in synchronized(lock).
     */
    private val lock = Any()
    /**
     * Maps a user key to its live state; loadOrInitStateLocked hands out this cached object, so
     * changes to it take effect in memory before they are persisted.
     */
    private val memoryCache = mutableMapOf<String, UserFeatureQuotaState>()

    /**
     * Only the fact that it changes matters: it is incremented after each recorded use, reset or
     * clear.
     */
    private val _usageVersion = MutableStateFlow(0)
    val usageVersion: StateFlow<Int> = _usageVersion.asStateFlow()

    /**
     * Null means no prompt is showing; otherwise it holds the feature whose limit was hit or was
     * requested.
     */
    private val _activeLimitPrompt = MutableStateFlow<RestrictedFeature?>(null)
    val activeLimitPrompt: StateFlow<RestrictedFeature?> = _activeLimitPrompt.asStateFlow()

    /**
     * Only fills an empty slot, so the first context that is stored is never replaced.
     */
    fun setContext(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext ?: context
        }
    }

    /**
     * Falls back to the application context (set at app start) and caches it. If that fails, there
     * are no prefs and nothing is persisted.
     */
    private fun resolveContext(): Context? = appContext ?: try {
        // Any throwable from this lookup yields null, and callers then run with no storage.
        SupabaseClient.appContext.also { appContext = it }
    } catch (_: Throwable) { null }

    /**
     * A null result makes loads start from empty state and makes persists do nothing.
     */
    private fun getPrefs(): SharedPreferences? = resolveContext()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns true when subscription status is [SubscriptionStatus.Active]. */
    fun isSubscribed(): Boolean {
        // The volatile hook is read once into a local, so the check and the call see the same
        // value.
        val override = subscriptionStatusOverrideForTest
        // Any failure to read the real status counts as NotLoggedIn, so limits still apply.
        val status = override?.invoke() ?: try {
            SubscriptionManager.getInstance(resolveContext()).subscriptionStatus.value
        } catch (_: Throwable) {
            SubscriptionStatus.NotLoggedIn
        }
        return status is SubscriptionStatus.Active
    }

    /** Resolves the active authenticated user scope for per-account quota isolation. */
    fun resolveActiveUserKey(): String {
        userIdOverrideForTest?.invoke()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        val ctx = resolveContext() ?: return GUEST_USER_KEY
        return try {
            val sessionManager = UserSessionManager(ctx)
            val supaId = sessionManager.getCachedSupabaseUserId()?.trim()
            // The strings "0" and "null" are rejected as ids along with blank values.
            if (!supaId.isNullOrBlank() && supaId != "0" && supaId != "null") {
                return supaId
            }

            val user = sessionManager.getCachedUser()
            val email = user?.email?.trim().orEmpty()
            if (email.isNotBlank()) {
                // Lowercased so that case variants of one email share a scope.
                return email.lowercase()
            }
            val phone = user?.phoneNumber?.trim().orEmpty()
            if (phone.isNotBlank()) {
                return phone
            }
            // Only positive ids are used, and they get a prefix; for example, id 42 becomes
            // local_42.
            val localId = user?.id?.takeIf { it > 0 }?.toString().orEmpty()
            if (localId.isNotBlank()) {
                return "local_$localId"
            }
            GUEST_USER_KEY
        } catch (_: Throwable) {
            GUEST_USER_KEY
        }
    }

    /**
     * Checks whether the given feature can be consumed.
     */
    fun canAccessFeature(
        feature: RestrictedFeature,
        itemKey: String? = null,
        existingCount: Int = 0
    ): Boolean {
        // A feature with maxFreeUses of zero or less is never open to non-subscribers.
        if (isSubscribed()) return true
        if (feature.maxFreeUses <= 0) return false

        synchronized(lock) {
            val userKey = resolveActiveUserKey()
            val state = loadOrInitStateLocked(userKey)
            // Read without getOrPut, so a check never creates an entry.
            val distinctSet = state.distinctKeys[feature.key]

            // An item key that was already counted stays open even after the limit is reached.
            if (!itemKey.isNullOrBlank() && distinctSet?.contains(itemKey) == true) {
                return true
            }

            // Allowed only while used is strictly below the limit; for example, a limit of 3 with
            // used 2 passes, and used 3 blocks.
            val used = computeEffectiveUsedLocked(state, feature, existingCount)
            return used < feature.maxFreeUses
        }
    }

    /**
     * Consumes one usage for a feature and reports whether the action is allowed.
     */
    fun tryConsumeFeature(
        feature: RestrictedFeature,
        itemKey: String? = null,
        existingCount: Int = 0,
        showDialogOnBlock: Boolean = true
    ): Boolean {
        if (isSubscribed()) return true

        if (feature.maxFreeUses <= 0) {
            if (showDialogOnBlock) {
                _activeLimitPrompt.value = feature
            }
            return false
        }

        // Set inside the lock so that the prompt can be published after the lock is released.
        var allowed = false
        synchronized(lock) {
            val userKey = resolveActiveUserKey()
            val state = loadOrInitStateLocked(userKey)
            // getOrPut puts the new set into the cached state, so later adds are kept.
            val distinctSet = state.distinctKeys.getOrPut(feature.key) { mutableSetOf() }

            if (!itemKey.isNullOrBlank() && distinctSet.contains(itemKey)) {
                allowed = true
            } else {
                val usedBefore = computeEffectiveUsedLocked(state, feature, existingCount)
                // With a limit of 5 and usedBefore of 5, the use is refused and nothing is
                // written.
                if (usedBefore >= feature.maxFreeUses) {
                    allowed = false
                } else {
                    if (!itemKey.isNullOrBlank()) {
                        distinctSet.add(itemKey)
                    }
                    // The count never falls below the set size; for example, usedBefore 3 plus a
                    // new key gives a set of 4, and the count becomes max(4, 4) = 4.
                    state.counts[feature.key] = maxOf(usedBefore + 1, distinctSet.size)
                    persistStateLocked(userKey, state)
                    _usageVersion.value = _usageVersion.value + 1
                    allowed = true
                }
            }
        }

        if (!allowed && showDialogOnBlock) {
            _activeLimitPrompt.value = feature
        }
        return allowed
    }

    /**
     * Records a use without checking the limit or showing a prompt, so the stored count may go
     * above maxFreeUses.
     */
    fun recordUsageSilently(
        feature: RestrictedFeature,
        itemKey: String? = null,
        existingCount: Int = 0
    ) {
        if (isSubscribed() || feature.maxFreeUses <= 0) return

        synchronized(lock) {
            val userKey = resolveActiveUserKey()
            val state = loadOrInitStateLocked(userKey)
            val distinctSet = state.distinctKeys.getOrPut(feature.key) { mutableSetOf() }
            if (!itemKey.isNullOrBlank()) {
                distinctSet.add(itemKey)
            }
            // Computed after the key is added, so a new key first raises the distinct size; for
            // example, count 2 with a set growing to 3 stores max(4, 3) = 4.
            val used = computeEffectiveUsedLocked(state, feature, existingCount)
            state.counts[feature.key] = maxOf(used + 1, distinctSet.size)
            persistStateLocked(userKey, state)
            _usageVersion.value = _usageVersion.value + 1
        }
    }

    /**
     * Subscribers report zero uses.
     */
    fun getUsedCount(feature: RestrictedFeature, existingCount: Int = 0): Int {
        if (isSubscribed()) return 0
        synchronized(lock) {
            val state = loadOrInitStateLocked(resolveActiveUserKey())
            return computeEffectiveUsedLocked(state, feature, existingCount)
        }
    }

    /**
     * Subscribers get Int.MAX_VALUE; otherwise the result is clamped at zero, so a limit of 3 with
     * 5 used returns 0.
     */
    fun getRemainingCount(feature: RestrictedFeature, existingCount: Int = 0): Int {
        if (isSubscribed()) return Int.MAX_VALUE
        if (feature.maxFreeUses <= 0) return 0
        val used = getUsedCount(feature, existingCount)
        return max(0, feature.maxFreeUses - used)
    }

    /**
     * Shows the prompt without looking at quota state.
     */
    fun requestUpgradePrompt(feature: RestrictedFeature) {
        _activeLimitPrompt.value = feature
    }

    fun dismissUpgradePrompt() {
        _activeLimitPrompt.value = null
    }

    /** Clears quota state for a user scope, defaulting to the active user. */
    fun resetForUser(userKey: String? = null) {
        // A blank or null userKey falls back to the active user scope.
        synchronized(lock) {
            val scope = userKey?.trim()?.takeIf { it.isNotBlank() } ?: resolveActiveUserKey()
            memoryCache.remove(scope)
            try {
                // commit writes synchronously, and a failure is logged without undoing the cache
                // removal.
                getPrefs()?.edit()?.remove(KEY_QUOTA_PREFIX + scope)?.commit()
            } catch (e: Exception) {
                Log.w(TAG, "Unable to reset limits for $scope: ${e.message}")
            }
            _activeLimitPrompt.value = null
            _usageVersion.value = _usageVersion.value + 1
        }
    }

    /**
     * Clears the whole preferences file, which removes the stored state of every user scope.
     */
    fun clearAllLimits() {
        synchronized(lock) {
            memoryCache.clear()
            try {
                getPrefs()?.edit()?.clear()?.commit()
            } catch (e: Exception) {
                Log.w(TAG, "Unable to clear all limits: ${e.message}")
            }
            _activeLimitPrompt.value = null
            _usageVersion.value = _usageVersion.value + 1
        }
    }

    /**
     * Takes the largest of the stored count, the distinct-key count and the caller's
     * existingCount; for example, 2, 3 and 1 give 3.
     */
    private fun computeEffectiveUsedLocked(
        state: UserFeatureQuotaState,
        feature: RestrictedFeature,
        existingCount: Int
    ): Int {
        val explicit = state.counts[feature.key] ?: 0
        val distinct = state.distinctKeys[feature.key]?.size ?: 0
        // A negative existingCount counts as zero.
        val legacyApprox = max(existingCount, 0)
        return maxOf(explicit, distinct, legacyApprox)
    }

    private fun loadOrInitStateLocked(userKey: String): UserFeatureQuotaState {
        // On a cache hit the preferences are not read again until a reset or clear removes the
        // entry.
        memoryCache[userKey]?.let { return it }

        val fresh = UserFeatureQuotaState()
        val prefs = getPrefs()
        if (prefs != null) {
            val raw = prefs.getString(KEY_QUOTA_PREFIX + userKey, null)
            if (!raw.isNullOrBlank()) {
                try {
                    // If decryption throws, the stored string is parsed as plain JSON.
                    val decrypted = try {
                        SecurityUtils.decryptSensitiveData(raw)
                    } catch (_: Throwable) {
                        raw
                    }
                    if (!decrypted.isNullOrBlank()) {
                        val root = JSONObject(decrypted)
                        val countsJson = root.optJSONObject("counts")
                        if (countsJson != null) {
                            countsJson.keys().forEach { key ->
                                fresh.counts[key] = countsJson.optInt(key, 0).coerceAtLeast(0)
                            }
                        }
                        val distinctJson = root.optJSONObject("distinctKeys")
                        if (distinctJson != null) {
                            distinctJson.keys().forEach { key ->
                                val arr = distinctJson.optJSONArray(key)
                                if (arr != null) {
                                    val set = mutableSetOf<String>()
                                    for (index in 0 until arr.length()) {
                                        val value = arr.optString(index)
                                        if (!value.isNullOrBlank()) {
                                            // Blank entries are dropped, so they never count
                                            // toward the distinct size.
                                            set.add(value)
                                        }
                                    }
                                    fresh.distinctKeys[key] = set
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Entries parsed before the failure stay in fresh, and that state is then
                    // cached.
                    Log.w(TAG, "Corrupted quota JSON for $userKey; resetting state: ${e.message}")
                }
            }
        }
        // Cached even when preferences are missing or parsing failed, so later calls reuse this
        // object.
        memoryCache[userKey] = fresh
        return fresh
    }

    private fun persistStateLocked(userKey: String, state: UserFeatureQuotaState) {
        // With no preferences, the change lives only in memory for this process.
        val prefs = getPrefs() ?: return
        try {
            val root = JSONObject()
            val countsJson = JSONObject()
            state.counts.forEach { (k, v) -> countsJson.put(k, v) }
            val distinctJson = JSONObject()
            state.distinctKeys.forEach { (k, set) ->
                val arr = JSONArray()
                set.forEach { arr.put(it) }
                distinctJson.put(k, arr)
            }
            root.put("counts", countsJson)
            root.put("distinctKeys", distinctJson)

            val plain = root.toString()
            // Exceptions from encryption or JSON are caught below; the in-memory state keeps the
            // change either way.
            val encrypted = SecurityUtils.encryptSensitiveData(plain)
            // apply writes asynchronously, unlike the commit calls in resetForUser and
            // clearAllLimits.
            prefs.edit().putString(KEY_QUOTA_PREFIX + userKey, encrypted).apply()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist quota state for $userKey: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "SubscriptionLimitMgr"
        private const val PREFS_NAME = "vakilino_feature_limits_store"
        /**
         * Joined with the user scope to form the preference key, for example limits_v1_guest.
         */
        private const val KEY_QUOTA_PREFIX = "limits_v1_"
        private const val GUEST_USER_KEY = "guest"

        @Volatile
        private var instance: SubscriptionLimitManager? = null

        /**
         * Double-checked locking creates one instance; the context passed on later calls only
         * fills a missing context through setContext.
         */
        fun getInstance(context: Context? = null): SubscriptionLimitManager {
            val inst = instance ?: synchronized(this) {
                instance ?: SubscriptionLimitManager(context).also { instance = it }
            }
            if (context != null) {
                inst.setContext(context)
            }
            return inst
        }
    }
}
