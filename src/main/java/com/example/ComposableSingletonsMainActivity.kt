/*
 * Keeps each composable lambda in a property of one object, so every use refers to the same lambda
 * instance. lambda_app_theme, which MainActivity passes to setContent, runs MainAppStructure
 * inside AppTheme. The three screen lambdas are shaped as navigation destinations but ignore the
 * back stack entry they receive.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ui.screens.CasesScreen
import com.example.ui.screens.LibraryScreen
import com.example.ui.screens.ScannerScreen
import com.example.ui.theme.AppTheme

// Composable Singletons pattern for stable lambda caching in MainActivity
object ComposableSingletonsMainActivity {
    val lambda_main_app_structure: @Composable () -> Unit = {
        MainAppStructure()
    }

    val lambda_app_theme: @Composable () -> Unit = {
        AppTheme {
            // Calls the sibling property rather than MainAppStructure directly, so the theme and
            // the plain structure share one lambda.
            lambda_main_app_structure()
        }
    }

    val lambda_empty: @Composable () -> Unit = {}

    /**
     * The entry is discarded, so LibraryScreen gets no route arguments from navigation.
     */
    val lambda_library_screen: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
        LibraryScreen()
    }

    val lambda_cases_screen: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
        CasesScreen()
    }

    val lambda_scanner_screen: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { _ ->
        ScannerScreen()
    }

    val lambda_splash_screen: @Composable () -> Unit = {
        SplashScreen(onTimeout = {})
    }
}
