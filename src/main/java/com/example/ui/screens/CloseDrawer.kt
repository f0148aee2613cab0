/*
 * Suspends until the given navigation drawer has finished closing.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
