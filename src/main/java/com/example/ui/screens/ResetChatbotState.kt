/*
 * Returns the chatbot screen to a fresh state: clears the session and input, resets the exit and
 * tile flags, then closes the drawer.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun resetChatbotState(
    drawerState: DrawerState,
    currentSessionId: MutableState<Long?>,
    userInput: MutableState<String>,
    isExiting: MutableState<Boolean>,
    isTilesDismissed: MutableState<Boolean>,
    resetAnimationKey: MutableIntState
) {
    currentSessionId.value = null
    userInput.value = ""
    isExiting.value = false
    isTilesDismissed.value = false
    // Incrementing yields a new value on every reset, so anything keyed on it sees a change.
    resetAnimationKey.intValue += 1
    drawerState.close()
}
