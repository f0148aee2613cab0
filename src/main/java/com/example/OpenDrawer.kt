/*
 * Suspends while the given Material 3 drawer animates open.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
