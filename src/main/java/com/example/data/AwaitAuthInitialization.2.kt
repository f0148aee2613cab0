package com.example.data

import io.github.jan.supabase.auth.auth

/**
 * Suspends until the Supabase auth plugin has finished initializing.
 */
suspend fun awaitAuthInitialization() {
    // Session reads made before this returns may not yet see a stored session.
    SupabaseClient.client.auth.awaitInitialization()
}
