package com.example.data

import android.content.Context
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

/** The app's one Supabase client (auth + PostgREST). */
object SupabaseClient {
    const val SUPABASE_URL = "https://supabase.example"
    const val SUPABASE_KEY = "public-anon-key"

    /** Set by VakilinoApp.onCreate. */
    lateinit var appContext: Context

    val client by lazy {
        createSupabaseClient(supabaseUrl = SUPABASE_URL, supabaseKey = SUPABASE_KEY) {
            install(Auth) {
                sessionManager = AndroidSessionManager()
                // The default cache needs platform settings storage that this host lacks.
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
        }
    }
}
