/*
 * Keeps one shared composable preview lambda that renders AuthScreen with a no-op success
 * callback.
 */
package com.example.ui.screens

import androidx.compose.runtime.Composable

object ComposableSingletonsAuthScreen {
    internal val authScreenPreview: @Composable () -> Unit = {
        AuthScreen(onAuthSuccess = {})
    }
}
