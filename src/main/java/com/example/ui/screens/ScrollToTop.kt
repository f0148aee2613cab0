/*
 * Animates the given scroll state back to offset zero, its top.
 */
package com.example.ui.screens

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToTop(scrollState: ScrollState) {
    // Suspends until the scroll animation ends.
    scrollState.animateScrollTo(0)
}
