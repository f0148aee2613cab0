/*
 * Clears the stored profile through the manager's clear-and-sync call, then empties both the
 * editable fields and their saved copies. It ends the saving flag and reports the result as
 * feedback text and a short toast. Every state write happens after the suspended clear returns.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.UserProfileManager

suspend fun clearProfileSettings(
    profileManager: UserProfileManager,
    context: Context,
    isSaving: MutableState<Boolean>,
    nickname: MutableState<String>,
    occupation: MutableState<String>,
    moreAboutYou: MutableState<String>,
    customInstructions: MutableState<String>,
    savedNickname: MutableState<String>,
    savedOccupation: MutableState<String>,
    savedMoreAboutYou: MutableState<String>,
    savedCustomInstructions: MutableState<String>,
    lastActionFeedback: MutableState<String>
) {
    profileManager.clearAllAndSync()
    
    isSaving.value = false
    nickname.value = ""
    occupation.value = ""
    moreAboutYou.value = ""
    customInstructions.value = ""
    
    // The saved copies are emptied too, so the edited and saved values match again after the
    // clear.
    savedNickname.value = ""
    savedOccupation.value = ""
    savedMoreAboutYou.value = ""
    savedCustomInstructions.value = ""
    
    val feedbackMsg = "اطلاعات شخصی\u200cسازی پاک شد"
    lastActionFeedback.value = feedbackMsg
    Toast.makeText(context, feedbackMsg, Toast.LENGTH_SHORT).show()
}
