/*
 * Writes a Base64 avatar into the current Supabase user's metadata on the IO dispatcher, or clears
 * it when the string is blank, and reports the outcome as a Boolean. A missing signed-in user, an
 * oversized string or a failed update returns false instead of throwing.
 */
package com.example.data

import android.util.Log
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthRepository.updateRemoteAvatar(avatarBase64: String): Boolean = withContext(Dispatchers.IO) {
        if (avatarBase64.isNotBlank()) {
            try {
                val currentUser = SupabaseClient.client.auth.currentUserOrNull()
                if (currentUser == null) {
                    Log.w("AuthRepository", "No authenticated user to update avatar.")
                    return@withContext false
                }
                
                // Oversized avatars are rejected rather than truncated.
                if (avatarBase64.length > 12_000) {
                    Log.w("AuthRepository", "Avatar Base64 string too large (${avatarBase64.length} chars). Truncating avoided.")
                    return@withContext false
                }

                SupabaseClient.client.auth.updateUser {
                    data = buildJsonObject {
                        put("avatar_base64", avatarBase64)
                    }
                }
                try {
                    // A refresh failure is only logged, so the call still reports true after the
                    // metadata write succeeded.
                    SupabaseClient.client.auth.refreshCurrentSession()
                } catch (e: Exception) {
                    Log.w("AuthRepository", "Session refresh after avatar update notice: ${e.message}")
                }
                Log.d("AuthRepository", "Successfully updated remote avatar in Supabase user_metadata.")
                true
            } catch (e: Exception) {
                Log.e("AuthRepository", "Error updating remote avatar in Supabase: ${e.message}", e)
                false
            }
        } else {
            // Blank input clears the avatar instead; only the success flag of that Result is
            // returned.
            com.example.data.cleanseAvatarMetadata().isSuccess
        }
    }
