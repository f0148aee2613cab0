/*
 * Sets the tiles-dismissed flag to true after a longer 350 ms wait.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun showTilesAfterLongDelay(isTilesDismissed: MutableState<Boolean>) {
    delay(350)
    isTilesDismissed.value = true
}
