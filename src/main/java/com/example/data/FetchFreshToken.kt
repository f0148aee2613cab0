package com.example.data

import android.content.Context

/**
 * Fetches a fresh Supabase access token from the WordPress payment service.
 */
internal suspend fun fetchFreshToken(ctx: Context): String? {
    return VakilinoWordpressPaymentService.getInstance(ctx).getFreshSupabaseAccessToken()
}
