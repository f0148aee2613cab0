package com.example.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

/**
 * Runs the plans, Supabase and WP requests in parallel. Plans are only
 * reloaded when the defaults are still in place and test mode is off.
 */
internal suspend fun CoroutineScope.loadUserSubscriptions(
    manager: SubscriptionManager,
    isTestMode: Boolean,
    wpResultHolder: Ref.ObjectRef<Result<WpSubscriptionResult>>,
    targetUserId: Ref.ObjectRef<String>,
    freshToken: String,
    supabaseAccountPurchaseRecord: Ref.ObjectRef<SupabaseUserPurchaseRecord?>,
    ctx: Context
): List<SubscriptionDto> {
    // Plans load only while the default list is still in place and test mode is off; otherwise
    // this is null and nothing is awaited for plans.
    val plansDeferred = if (manager._plans.value == SubscriptionManager.DEFAULT_PLANS && !isTestMode) {
        async { loadPlans(manager) }
    } else null
    val supabaseDeferred = async {
        loadSupabaseSubscriptions(manager, targetUserId, freshToken, supabaseAccountPurchaseRecord)
    }
    val wpDeferred = async { loadWpSubscriptions(manager, targetUserId, freshToken, ctx) }

    // Await Supabase first, then WP, then the optional plans request.
    val subscriptions = supabaseDeferred.await()
    // The WP result goes back through the holder, not the return value.
    wpResultHolder.element = wpDeferred.await()
    // Its value is unused, but awaiting means the function returns only after plans finish, and a
    // plans failure is rethrown here.
    plansDeferred?.await()
    return subscriptions
}

private suspend fun loadPlans(manager: SubscriptionManager): Any? = manager.fetchPlansWithTimeout()

private suspend fun loadSupabaseSubscriptions(
    manager: SubscriptionManager,
    targetUserId: Ref.ObjectRef<String>,
    freshToken: String,
    supabaseAccountPurchaseRecord: Ref.ObjectRef<SupabaseUserPurchaseRecord?>
): List<SubscriptionDto> =
    SupabaseSubscriptionQuery(manager, targetUserId, freshToken, supabaseAccountPurchaseRecord).run().orEmpty()

/** A check that gave no answer (no context, timeout, error) becomes a failure. */
private suspend fun loadWpSubscriptions(
    manager: SubscriptionManager,
    targetUserId: Ref.ObjectRef<String>,
    freshToken: String,
    ctx: Context
): Result<WpSubscriptionResult> =
    WordpressSubscriptionCheck(manager, targetUserId, freshToken, ctx).run()
        ?: Result.failure(IllegalStateException("WordPress subscription check gave no answer"))
