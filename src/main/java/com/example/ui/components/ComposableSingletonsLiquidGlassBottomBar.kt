package com.example.ui.components

import androidx.compose.runtime.Composable

// Sample bottom bar with the home tab selected
internal val bottomBarPreview: @Composable (() -> Unit) = { LiquidGlassBottomBar(currentTab = ScreenTab.HOME, onTabSelected = {}) }
