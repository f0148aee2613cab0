/*
 * Pushes a user's profile and optional new password to Supabase, then mirrors the result into the
 * local Room table and the saved session. The raw password is hashed in a sibling coroutine while
 * the profiles upsert and then the auth user update run; each cloud failure is recorded, not
 * thrown. A failed password change ends the call with that error, while other cloud failures fall
 * back to the server's stored profile. The Room row and session are rewritten only once a profile
 * is resolved, and failures there are only logged.
 */
package com.example.data

import android.util.Log
import com.example.util.SecurityUtils
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AuthRepository.updateProfileAndSync(
        userId: String,
        email: String,
        fullName: String,
        phoneNumber: String,
        newPasswordRaw: String?,
        updateProfileFields: Boolean = true
    ): Result<ProfileDto> = coroutineScope {
        // Non-fatal cloud error, kept only to explain a later failure when no profile can be
        // resolved; a fatal error instead aborts before any local write.
        var lastCloudError: Exception? = null
        var fatalError: Exception? = null
        // Without a profile update the local values are used as they are and nothing is fetched.
        var remoteSuccess = !updateProfileFields

        // 1. Hash the new password (for the local Room update) while the cloud sync runs.
        val precomputedPasswordHashDeferred = async {
            newPasswordRaw?.takeIf { it.isNotBlank() }?.let { SecurityUtils.hashPassword(it) }
        }

        // 2. Execute the remote operations inside coroutineScope block.
        coroutineScope {
            try {
                if (updateProfileFields) {
                    SupabaseClient.client.postgrest.from("profiles")
                        .upsert(ProfileDto(userId, fullName, phoneNumber))
                    remoteSuccess = true
                    Log.d("AuthRepository", "Successfully updated Supabase profiles table")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's cancellation is not mistaken for a
                // cloud failure.
                throw e
            } catch (e: Exception) {
                lastCloudError = e
                Log.e("AuthRepository", "Supabase update failed during update", e)
            }

            // Update auth credentials and metadata
            try {
                SupabaseClient.client.auth.updateUser {
                    if (updateProfileFields) {
                        data = buildJsonObject {
                            put("full_name", fullName)
                            put("phone", phoneNumber)
                        }
                    }
                    // A null or blank password leaves the Supabase password untouched, matching
                    // the hash step that then yields null.
                    if (!newPasswordRaw.isNullOrBlank()) {
                        password = newPasswordRaw
                    }
                }
                Log.d("AuthRepository", "Successfully updated Supabase auth record")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed password change must not be reported as a successful update.
                if (!newPasswordRaw.isNullOrBlank()) {
                    fatalError = e
                } else {
                    lastCloudError = e
                }
                Log.e("AuthRepository", "Supabase update failed during update", e)
            }
        }

        // Copied into a val because the var is assigned inside the lambda, which blocks a smart
        // cast.
        val fatal = fatalError
        if (fatal != null) {
            return@coroutineScope Result.failure(fatal)
        }

        // Example: with updateProfileFields false, or after a successful upsert, the profile is
        // built from the arguments; after a failed upsert the server copy is read instead, which
        // may be null.
        val resolvedProfile = if (remoteSuccess) {
            ProfileDto(userId, fullName, phoneNumber)
        } else {
            getProfile(userId)
        }

        if (resolvedProfile == null) {
            // The message carries the last cloud error's localized text, else its plain message,
            // else a fixed fallback.
            return@coroutineScope Result.failure(
                Exception("خطا در بروزرسانی اطلاعات سرور: ${lastCloudError?.localizedMessage ?: lastCloudError?.message ?: "نمایه در سرور یافت نشد یا بروزرسانی ناموفق بود."}")
            )
        }

        // 3. Update local Room record
        // A null hash keeps the stored password hash.
        val passwordHash = precomputedPasswordHashDeferred.await()
        try {
            // Matched by email, not userId; with no local row the Room step is skipped silently.
            val existingUser = userDao.getUserByEmail(email)
            if (existingUser != null) {
                val finalHash = passwordHash ?: existingUser.passwordHash
                userDao.updateUser(existingUser.id, resolvedProfile.full_name ?: "", resolvedProfile.phone ?: "", finalHash)
                Log.d("AuthRepository", "Successfully updated local Room database")
            }
        } catch (e: Exception) {
            Log.e("AuthRepository", "Local Room DB update failed", e)
        }

        // 4. Update local session
        try {
            sessionManager.saveSession(
                userId,
                resolvedProfile.full_name ?: "",
                email,
                resolvedProfile.phone ?: ""
            )
            Log.d("AuthRepository", "Successfully updated local session")
        } catch (e: Exception) {
            Log.e("AuthRepository", "Session manager update failed", e)
        }

        // Returned as success even when the Room or session writes failed.
        return@coroutineScope Result.success(resolvedProfile)
    }
