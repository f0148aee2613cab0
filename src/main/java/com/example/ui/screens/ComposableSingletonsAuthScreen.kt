package com.example.ui.screens

import androidx.compose.runtime.Composable

object ComposableSingletonsAuthScreen {
    /**
     * Renders AuthScreen with a no-op navigation callback, so nothing navigates.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        AuthScreen(onAuthSuccess = {})
    }
}
