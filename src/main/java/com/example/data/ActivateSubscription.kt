/*
 * Refuses subscription activation on the client: the call only logs a warning and returns a
 * failure.
 */
package com.example.data

import android.util.Log

/**
 * Client-side activation is rejected; activation requires authoritative server-side verification.
 */
internal suspend fun activateSubscription(userId: String, paymentRef: String): Result<SubscriptionDto> {
    Log.w("SubscriptionManager", "Blocked client-side activateSubscription attempt for user $userId with ref $paymentRef. Authoritative verification required.")
    // Callers get the SecurityException wrapped in the Result, never thrown.
    return Result.failure(SecurityException("فعال‌سازی مستقیم اشتراک در کلاینت بدون تأییدیه سرور مجاز نیست."))
}
