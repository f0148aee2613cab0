package com.example

import androidx.compose.material3.DrawerState

/**
 * Suspends until the close animation finishes or is cancelled.
 */
suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
