/*
 * Starts background refreshes for the profile screen and writes the results into the caller's
 * Compose states; the function returns at once without waiting for them.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.AuthRepository
import com.example.data.SubscriptionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.refreshProfile(
    currentUserId: String?,
    subscriptionManager: SubscriptionManager,
    authRepository: AuthRepository,
    fullName: MutableState<String>,
    phoneNumber: MutableState<String>,
    emailRemote: MutableState<String>
) {
    // Runs even when currentUserId is null, passing the null on, and is independent of the profile
    // coroutine below.
    launch(Dispatchers.IO) {
        subscriptionManager.refreshSubscription(currentUserId)
    }
    if (currentUserId != null) {
        launch(Dispatchers.IO) {
            val profile = authRepository.getProfile(currentUserId)
            if (profile != null) {
                // Null fields become empty strings, while a null profile leaves both states
                // unchanged.
                fullName.value = profile.full_name ?: ""
                phoneNumber.value = profile.phone ?: ""
            }
            val remoteEmail = authRepository.getAuthenticatedEmail()
            if (remoteEmail != null) {
                emailRemote.value = remoteEmail
            }
        }
    }
}
