/*
 * Checks whether the user has saved any profile text, reading it through a new UserProfileManager
 * on each call.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.UserProfileManager

suspend fun hasProfileDetails(context: Context): Boolean {
    val userProfileManager = UserProfileManager(context)
    // Returns true once any field has non-whitespace text, and false only when all four are blank
    // or empty.
    return userProfileManager.nickname.isNotBlank() ||
        userProfileManager.occupation.isNotBlank() ||
        userProfileManager.moreAboutYou.isNotBlank() ||
        userProfileManager.customInstructions.isNotBlank()
}
