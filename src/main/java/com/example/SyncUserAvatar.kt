/*
 * Forwards the user's e-mail, the auth repository and the target UUID to
 * UserProfilePhotoManager.syncRemoteAvatarIfNeeded, and suspends until it returns.
 */
package com.example

import android.content.Context
import com.example.data.AuthRepository
import com.example.data.User
import com.example.util.UserProfilePhotoManager

suspend fun syncUserAvatar(
    context: Context,
    user: User,
    authRepository: AuthRepository,
    targetUuid: String
) {
    UserProfilePhotoManager.syncRemoteAvatarIfNeeded(
        context,
        user.email,
        authRepository,
        targetUuid
    )
}
