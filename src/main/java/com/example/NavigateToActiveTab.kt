/*
 * Navigates to the route picked from the active flags unless it is already the current
 * destination.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.ui.components.ScreenTab

internal suspend fun navigateToActiveTab(
    navController: NavHostController,
    subscriptionPlansActiveState: MutableState<Boolean>,
    profileActiveState: MutableState<Boolean>,
    settingsActiveState: MutableState<Boolean>,
    currentTabState: MutableState<ScreenTab>
) {
    // The first true flag wins, so plans beat profile and settings; with none set, the tab's enum
    // name is the route.
    val route = when {
        subscriptionPlansActiveState.value -> "subscription_plans"
        profileActiveState.value -> "profile"
        settingsActiveState.value -> "settings"
        else -> currentTabState.value.name
    }
    val currentRoute = navController.currentBackStackEntry?.destination?.route
    if (currentRoute != route) {
        navController.navigate(route) {
            launchSingleTop = true
            restoreState = true
            // Pops to the start destination and saves the popped back stack so restoreState can
            // bring it back on return.
            popUpTo(navController.graph.startDestinationId) {
                saveState = true
            }
        }
    }
}
