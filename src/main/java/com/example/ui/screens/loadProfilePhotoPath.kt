/*
 * Passes the user's email and stringified id to UserProfilePhotoManager and returns its nullable
 * photo path.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.User
import com.example.util.UserProfilePhotoManager

suspend fun loadProfilePhotoPath(
    context: Context,
    currentUser: User
): String? {
    return UserProfilePhotoManager.getPhotoPath(
        context = context,
        email = currentUser.email,
        userId = currentUser.id.toString()
    )
}
