/*
 * Shows the original while a press lasts; finally resets it on release, cancel or coroutine
 * cancellation.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope

internal suspend fun PressGestureScope.showOriginalWhilePressed(
    onShowOriginalChange: (Boolean) -> Unit
) {
    onShowOriginalChange(true)
    try {
        tryAwaitRelease()
    } finally {
        onShowOriginalChange(false)
    }
}
