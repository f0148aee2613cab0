/*
 * Updates a user's profile row and Supabase Auth password concurrently, each step running only
 * when requested. Outcomes go back through the caller-supplied Ref holders, not return values or
 * thrown exceptions: a success flag and an exception for the profile, and a failure exception for
 * the password. Both jobs finish before the function returns, so the caller can read the refs
 * afterward.
 */
package com.example.data

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

private suspend fun AuthRepository.syncProfileAndPassword(
    updateProfileFields: Boolean,
    newPasswordRaw: String?,
    userId: String,
    fullName: String,
    phoneNumber: String,
    profileUpdatedSucceeded: Ref.BooleanRef,
    updateException: Ref.ObjectRef<Exception?>,
    passwordUpdateFailed: Ref.ObjectRef<Exception?>
) {
    // Run the Supabase Auth password change and the profile database update in parallel
    coroutineScope {
        // When updateProfileFields is false this is null, so its join below does nothing.
        val profileJob = if (updateProfileFields) {
            launch {
                try {
                    android.util.Log.d("AuthRepository", "Attempting Supabase profiles update for user $userId")
                    // Sends a DTO built from userId, fullName and phoneNumber, and the filter
                    // limits the update to the row whose id equals userId.
                    SupabaseClient.client.postgrest["profiles"].update(
                        com.example.data.ProfileDto(
                            id = userId,
                            full_name = fullName,
                            phone = phoneNumber
                        )
                    ) {
                        filter {
                            eq("id", userId)
                        }
                    }
                    // This is reached only if update returned without throwing.
                    profileUpdatedSucceeded.element = true
                    android.util.Log.d("AuthRepository", "Supabase update query completed.")
                } catch (e: Exception) {
                    android.util.Log.e("AuthRepository", "Supabase profiles update threw an exception", e)
                    // Catching here keeps one failed job from cancelling its sibling inside
                    // coroutineScope.
                    updateException.element = e
                }
            }
        } else null

        // A null or blank password, such as "   ", skips the Auth call entirely.
        val passwordJob = if (!newPasswordRaw.isNullOrBlank()) {
            launch {
                try {
                    android.util.Log.d("AuthRepository", "Attempting Supabase Auth password update")
                    SupabaseClient.client.auth.updateUser {
                        password = newPasswordRaw
                    }
                    android.util.Log.d("AuthRepository", "Supabase Auth password update completed")
                } catch (e: Exception) {
                    val msg = e.message ?: ""
                    // If the server rejects the password because it matches the current one, the
                    // error is only logged, and passwordUpdateFailed stays unset.
                    if (msg.contains("same_password", ignoreCase = true) || msg.contains("should be different", ignoreCase = true)) {
                        android.util.Log.w("AuthRepository", "Password update warning: same_password. Ignoring as non-fatal.", e)
                    } else {
                        android.util.Log.e("AuthRepository", "Supabase Auth password update failed", e)
                        // Other errors are wrapped in a new Exception whose text appends
                        // localizedMessage, falling back to message.
                        passwordUpdateFailed.element = Exception("خطا در بروزرسانی رمز عبور در سرور: ${e.localizedMessage ?: e.message}")
                    }
                }
            }
        } else null

        // Wait for both jobs
        profileJob?.join()
        // Once both joins return, the scope exits, and every ref value is final.
        passwordJob?.join()
    }
}
