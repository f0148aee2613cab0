package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.data.AuthRepository
import com.example.data.SubscriptionManager

// Subscription refresh that always forces, then tells the user it is done.
suspend fun refreshSubscriptionAndNotify(
    authRepository: AuthRepository,
    subscriptionManager: SubscriptionManager,
    context: Context
) {
    val supabaseUserId = authRepository.getCurrentSupabaseUserId()
    // Passes true so the refresh runs whatever the local status is; the toast shows only after
    // this call returns without throwing.
    subscriptionManager.refreshSubscription(supabaseUserId, true)
    Toast.makeText(context, "وضعیت اشتراک بروزرسانی شد", Toast.LENGTH_SHORT).show()
}
