/*
 * Closes the drawer only when open; otherwise returns without doing anything.
 */
package com.example

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerIfOpen(drawerState: DrawerState) {
    if (drawerState.isOpen) drawerState.close()
}
