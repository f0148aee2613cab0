/*
 * Looks up the profiles row whose id matches and decodes it as ProfileDto, giving null on no
 * match, timeout or any exception.
 */
package com.example.data

import android.util.Log
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.withTimeoutOrNull

suspend fun getProfile(userId: String): ProfileDto? {
    return try {
        // After 6000 ms the query is cancelled and this block yields null instead of throwing.
        withTimeoutOrNull(6000) {
            val profiles = SupabaseClient.client.postgrest["profiles"]
            profiles.select {
                filter {
                    eq("id", userId)
                }
            }.decodeSingleOrNull<ProfileDto>()
        }
    } catch (e: Exception) {
        Log.e("AuthRepository", "getProfile error", e)
        null
    }
}
