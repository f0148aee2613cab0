package com.example.data

import io.github.jan.supabase.auth.auth
import kotlin.jvm.internal.Ref

/** Refreshes the current session, or restores one from the stored refresh token when none is loaded. */
suspend fun refreshStoredSession(storedRefreshTok: Ref.ObjectRef<String>): Any {
    // A loaded session takes precedence over the stored token. A blank stored token is never
    // passed to refreshSession.
    return if (SupabaseClient.client.auth.currentSessionOrNull() != null) {
        SupabaseClient.client.auth.refreshCurrentSession()
    } else if (storedRefreshTok.element.isNotBlank()) {
        SupabaseClient.client.auth.refreshSession(storedRefreshTok.element)
    } else {
        SupabaseClient.client.auth.refreshCurrentSession()
    }
}
