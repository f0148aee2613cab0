package com.example

import com.example.data.SupabaseClient
import com.example.stubs.StandInServer
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Runs the stand-in HTTPS server (stubs/StandInServer) around each test, with empty state, and starts the app's
 * Supabase client without a session. Use: `@get:Rule val server = StandInServerRule()`.
 */
class StandInServerRule : ExternalResource() {
    override fun before() {
        StandInServer.start()
        runBlocking { runCatching { SupabaseClient.client.auth.clearSession() } }
    }

    override fun after() = StandInServer.stop()
}
