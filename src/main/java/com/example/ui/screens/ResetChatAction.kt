/*
 * Starts a new conversation by clearing the session id and input, resetting the exit and tile
 * flags, and bumping an animation key, then shows a toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun resetChatAction(
    context: Context,
    currentSessionId: MutableState<Long?>,
    userInput: MutableState<String>,
    isExiting: MutableState<Boolean>,
    isTilesDismissed: MutableState<Boolean>,
    resetAnimationKey: MutableIntState
) {
    // Reset all states and restart the intro animation
    currentSessionId.value = null
    userInput.value = ""
    isExiting.value = false
    isTilesDismissed.value = false
    // Incrementing gives a key that differs from every earlier value, so anything keyed on it
    // restarts.
    resetAnimationKey.intValue++
    Toast.makeText(context, "گفتگوی جدید ایجاد شد", Toast.LENGTH_SHORT).show()
}
