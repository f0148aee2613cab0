/*
 * Removes the avatar_base64 entry from the signed-in user's Supabase user metadata and confirms it
 * is gone. The steps run in order: check the current user, ask the server to set the key to JSON
 * null, reload the user from the server, then refresh the session and require a non-blank access
 * token. Any thrown exception becomes a failed Result.
 */
package com.example.data

import android.util.Log
import io.github.jan.supabase.auth.auth
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject

/**
 * Returns success(true) after a confirmed purge, success(false) when there is no key to remove,
 * and failure when not signed in or any later step fails.
 */
suspend fun cleanseAvatarMetadataInternal(): Result<Boolean> {
    return try {
        val currentUser = SupabaseClient.client.auth.currentUserOrNull()
            ?: return Result.failure(IllegalStateException("کاربر وارد حساب کاربری نشده است."))

        val remoteMeta = currentUser.userMetadata
        if (remoteMeta == null || !remoteMeta.containsKey("avatar_base64")) {
            return Result.success(false) // قبلاً پاکسازی شده است
        }

        Log.d("AuthRepository", "Detected avatar_base64 in user_metadata. Requesting deletion from Supabase...")

        // Step 1: Null out the key on the server
        SupabaseClient.client.auth.updateUser {
            data = buildJsonObject {
                put("avatar_base64", JsonNull)
            }
        }

        // Step 2: Verify deletion
        val updatedUser = SupabaseClient.client.auth.retrieveUserForCurrentSession(updateSession = true)
        val updatedMeta = updatedUser.userMetadata
        // The check is on key presence, so a key kept with a null value still counts as a failure.
        if (updatedMeta != null && updatedMeta.containsKey("avatar_base64")) {
            Log.e("AuthRepository", "Failed to remove avatar_base64: key still exists in fresh server response.")
            return Result.failure(IllegalStateException("کلید آواتار از متادیتای سرور حذف نشد."))
        }

        // Step 3: Refresh the session token
        SupabaseClient.client.auth.refreshCurrentSession()

        // The session is read back after the refresh and must carry a non-blank access token.
        val refreshedSession = SupabaseClient.client.auth.currentSessionOrNull()
        val token = refreshedSession?.accessToken
        if (refreshedSession == null || token.isNullOrBlank()) {
            Log.e("AuthRepository", "Failed to obtain new session token after metadata purge.")
            return Result.failure(IllegalStateException("تجدید نشست کاربر با خطا مواجه شد."))
        }

        Log.d("AuthRepository", "Successfully purged avatar_base64 from Supabase and refreshed session.")
        Result.success(true)
    } catch (e: Exception) {
        // Only the message is logged; the exception itself goes back to the caller inside the
        // Result.
        Log.e("AuthRepository", "Error cleansing avatar metadata: ${e.message}")
        Result.failure(e)
    }
}
