/*
 * Provides a remembered custom overscroll effect and a Modifier that attaches it to content. It
 * also provides a remembered OverscrollConfiguration for the glow-style overscroll. Both are
 * rebuilt only when their keys change.
 */
package com.example.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.OverscrollConfiguration
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun rememberVakilinoOverScrollBounceEffect(
    startColor: Color = Color(0xFFFFDF73),
    endColor: Color = Color(0xFFD4AF37),
    bounceHeight: Float = 280f
): VakilinoOverScrollBounceEffect {
    val coroutineScope = rememberCoroutineScope()
    // Changing the scope, either color or the height creates a new effect instance, so any bounce
    // state held by the old one is dropped.
    return remember(coroutineScope, startColor, endColor, bounceHeight) {
        VakilinoOverScrollBounceEffect(
            coroutineScope,
            startColor,
            endColor,
            bounceHeight
        )
    }
}

/**
 * A thin wrapper over Compose's overscroll modifier that uses the given effect.
 */
internal fun Modifier.vakilinoOverScrollBounce(
    effect: VakilinoOverScrollBounceEffect
): Modifier = this.overscroll(effect)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun rememberVakilinoOverscrollConfiguration(
    color: Color = Color(0xFFFFDF73)
): OverscrollConfiguration = remember(color) {
    // Zero draw padding means the glow is drawn flush with the container's edges.
    OverscrollConfiguration(
        glowColor = color,
        drawPadding = PaddingValues(0.dp)
    )
}
