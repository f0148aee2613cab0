/*
 * Builds an active subscription from payment data passed in from WordPress, filling gaps from the
 * stored purchase record or the plan. It then saves it locally, pushes it to Supabase and
 * publishes the status. Dates become UTC ISO strings, and the session fields are set last to mark
 * this user as checked.
 */
package com.example.data

import android.util.Log

/**
 * Activates a subscription from WordPress payment data, saves it locally and syncs it to Supabase.
 */
internal suspend fun SubscriptionManager.activateSubscriptionFromWordPress(
    userId: String,
    planId: String,
    startDateStr: String?,
    endDateStr: String?,
    refId: String?,
    orderId: String?,
    amount: Long?,
    planTitle: String?
): SubscriptionStatus.Active {
    val cleanUserId = userId.trim()
    // Unknown plans get a fallback priced 0 with a duration read from the id, e.g. "3month" gives
    // 3 months; other ids use the type's default, at least 1.
    val plan = getPlanByType(planId) ?: SubscriptionPlanDto(
        plan_type = planId,
        duration_months = when (planId) {
            "1month" -> 1
            "3month" -> 3
            "6month" -> 6
            "12month" -> 12
            else -> SubscriptionPlanType.fromRawValue(planId).defaultDurationMonths.coerceAtLeast(1)
        },
        price = 0L
    )

    val now = System.currentTimeMillis()
    val parsedStart = parseIsoTimestamp(startDateStr)
    val startIso = if (parsedStart > 0L) formatMillisToIsoUtc(parsedStart) else formatMillisToIsoUtc(now)

    // A given end date is kept only if it lies in the future; when it is absent or past, a 3-month
    // plan expires three months from now.
    val expiryIso = run {
        if (!endDateStr.isNullOrBlank()) {
            val endMs = parseIsoTimestamp(endDateStr)
            if (endMs > now) {
                formatMillisToIsoUtc(endMs)
            } else {
                formatMillisToIsoUtc(addMonthsToMillis(now, plan.duration_months))
            }
        } else {
            formatMillisToIsoUtc(addMonthsToMillis(now, plan.duration_months))
        }
    }

    val existingRecord = getLocalPurchaseRecord(cleanUserId)
    val isWpSync = refId == "WP_SYNC"
    // For a "WP_SYNC" call, a real reference already stored locally is preserved; otherwise the
    // given ref, then the stored one, then "ZarinPal" is used.
    val refIdSafe = when {
        isWpSync && !existingRecord?.payment_ref.isNullOrBlank() && existingRecord?.payment_ref != "WP_SYNC" ->
            existingRecord!!.payment_ref
        else -> refId ?: existingRecord?.payment_ref ?: "ZarinPal"
    }
    val orderIdSafe = if (!orderId.isNullOrBlank()) orderId else existingRecord?.order_id
    // A stored amount is reused only for the same plan type, so a plan change falls back to the
    // plan price.
    val amountPaid = when {
        amount != null && amount > 0L -> amount
        existingRecord != null && existingRecord.amount > 0 &&
            existingRecord.plan_type == plan.plan_type -> existingRecord.amount
        else -> plan.price
    }
    val titleFa = planTitle?.takeIf { it.isNotBlank() } ?: plan.type.titleFa

    val wpId = "wp_${System.currentTimeMillis()}"
    val localSubscription = SubscriptionDto(
        id = wpId,
        user_id = cleanUserId,
        plan_type = plan.plan_type,
        start_date = startIso,
        end_date = expiryIso,
        is_active = true,
        payment_ref = refIdSafe,
        created_at = startIso
    )
    val localRecord = SupabaseUserPurchaseRecord(
        user_id = cleanUserId,
        order_id = orderIdSafe,
        plan_type = plan.plan_type,
        plan_title = titleFa,
        duration_months = plan.duration_months.coerceAtLeast(1),
        amount = amountPaid,
        start_date = startIso,
        end_date = expiryIso,
        is_active = true,
        payment_ref = refIdSafe,
        purchased_at = startIso
    )

    // Local saves run before the Supabase sync, so the local copy exists even if syncing fails.
    saveLocalSubscription(cleanUserId, localSubscription)
    saveLocalPurchaseRecord(cleanUserId, localRecord)
    syncSubscriptionToSupabase(cleanUserId, localSubscription, localRecord)

    val active = buildActiveStatus(localSubscription, now, localRecord)
    _subscriptionStatus.value = active
    hasCheckedInSession = true
    checkedUserIdInSession = cleanUserId
    Log.d(
        "SubscriptionManager",
        "Activated & synced subscription to Supabase for $cleanUserId until $expiryIso (plan=${plan.plan_type}, ref=$refIdSafe)"
    )
    return active
}
