/*
 * Closes the drawer first and runs the navigation callback only after close() returns.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState

suspend fun closeDrawerThenNavigate(
    drawerState: DrawerState,
    onNavigateToProfile: () -> Unit
) {
    drawerState.close()
    onNavigateToProfile()
}
