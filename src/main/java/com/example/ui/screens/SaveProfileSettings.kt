/*
 * Trims the four profile fields and passes them to the manager's save-and-sync call. It then
 * stores the trimmed text as the saved values, ends the saving flag and shows a message chosen
 * from the returned Result. Since the function suspends, these updates follow the awaited save.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.UserProfileManager

suspend fun saveProfileSettings(
    profileManager: UserProfileManager,
    isLoggedIn: Boolean,
    context: Context,
    nickname: MutableState<String>,
    occupation: MutableState<String>,
    moreAboutYou: MutableState<String>,
    customInstructions: MutableState<String>,
    isSaving: MutableState<Boolean>,
    savedNickname: MutableState<String>,
    savedOccupation: MutableState<String>,
    savedMoreAboutYou: MutableState<String>,
    savedCustomInstructions: MutableState<String>,
    lastActionFeedback: MutableState<String>
) {
    val cleanNick = nickname.value.trim()
    val cleanOcc = occupation.value.trim()
    val cleanMore = moreAboutYou.value.trim()
    val cleanInst = customInstructions.value.trim()

    val result = profileManager.saveAndSyncToAccount(
        cleanNick,
        cleanOcc,
        cleanMore,
        cleanInst
    )
    
    isSaving.value = false
    // Each saved value is trimmed again from the live state, so an edit made while the save was
    // suspended ends up in the saved copy.
    savedNickname.value = nickname.value.trim()
    savedOccupation.value = occupation.value.trim()
    savedMoreAboutYou.value = moreAboutYou.value.trim()
    savedCustomInstructions.value = customInstructions.value.trim()
    
    // A failed Result counts as false, so a failure while logged in picks the local-only message,
    // and a failure while logged out or a success holding false picks the plain one.
    val success = result.getOrDefault(false)
    val feedbackMsg = when {
        success -> "تنظیمات شخصی\u200cسازی در حساب کاربری شما ذخیره شد"
        // Logged in but the cloud sync failed: the settings are only stored locally for now
        isLoggedIn && result.isFailure -> "تنظیمات در دستگاه ذخیره شد (همگام\u200cسازی ابری در اتصال بعدی)"
        else -> "تنظیمات شخصی\u200cسازی ذخیره شد"
    }
    
    lastActionFeedback.value = feedbackMsg
    Toast.makeText(context, feedbackMsg, Toast.LENGTH_SHORT).show()
}
