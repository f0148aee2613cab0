/*
 * Returns a fresh Supabase access token for ctx, or null.
 */
package com.example.data

import android.content.Context

private suspend fun fetchAuthJwt(ctx: Context): String? =
    VakilinoWordpressPaymentService.getInstance(ctx).getFreshSupabaseAccessToken()
