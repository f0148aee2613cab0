/*
 * Derives tile flags from the session: no session sets both to false, and any session sets both
 * dismissed and exiting to true.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

suspend fun syncTileStateWithSession(
    currentSessionId: MutableState<Long?>,
    isTilesDismissed: MutableState<Boolean>,
    isExiting: MutableState<Boolean>
) {
    if (currentSessionId.value == null) {
        isTilesDismissed.value = false
        isExiting.value = false
    } else {
        isTilesDismissed.value = true
        isExiting.value = true
    }
}
