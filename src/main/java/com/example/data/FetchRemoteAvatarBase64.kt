/*
 * Reads avatar_base64 from the current user's metadata as a string, or null.
 */
package com.example.data

import android.util.Log
import io.github.jan.supabase.auth.auth
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun fetchRemoteAvatarBase64(): String? {
    return try {
        val currentUser = SupabaseClient.client.auth.currentUserOrNull()
        val raw = currentUser?.userMetadata?.get("avatar_base64")
        // JsonNull gives null through contentOrNull; a non-primitive value throws in jsonPrimitive
        // and is caught below.
        raw?.jsonPrimitive?.contentOrNull
    } catch (e: Exception) {
        Log.e("AuthRepository", "Failed to fetch remote avatar", e)
        null
    }
}
