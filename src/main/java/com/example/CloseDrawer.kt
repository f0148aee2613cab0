/*
 * Suspends until the given Material 3 drawer finishes closing.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
