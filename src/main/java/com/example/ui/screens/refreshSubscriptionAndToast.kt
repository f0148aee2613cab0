/*
 * Forces a subscription refresh for the cached user on the IO dispatcher, then confirms it with a
 * short toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.data.SubscriptionManager
import com.example.data.UserSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshSubscriptionAndToast(
    context: Context,
    manager: SubscriptionManager,
    sessionManager: UserSessionManager
) {
    withContext(Dispatchers.IO) {
        manager.refreshSubscription(
            supabaseUserId = sessionManager.getCachedSupabaseUserId(),
            force = true
        )
    }
    // The toast appears only after the refresh finishes and runs back on the caller's dispatcher
    // rather than IO.
    Toast.makeText(context, "وضعیت اشتراک بروزرسانی شد", Toast.LENGTH_SHORT).show()
}
