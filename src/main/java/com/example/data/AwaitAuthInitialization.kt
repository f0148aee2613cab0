package com.example.data

import io.github.jan.supabase.auth.auth

/** Waits for Supabase auth to finish its initial session load. */
internal suspend fun awaitAuthInitialization() {
    SupabaseClient.client.auth.awaitInitialization()
}
