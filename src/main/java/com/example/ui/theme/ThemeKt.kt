/*
 * Wraps content in MaterialTheme using one of two fixed color schemes built from the palette
 * constants, together with the shared typography. The choice between the schemes depends only on
 * darkTheme.
 */
@file:JvmName("ThemeKt")

package com.example.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The dark scheme uses the accent colors as primary and secondary and slate tones for background
 * and surface, with SlateDark drawn on both accents.
 */
private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = TealAccent,
    onPrimary = SlateDark,
    secondary = GoldAccent,
    onSecondary = SlateDark,
    tertiary = SlateLight,
    background = SlateDark,
    onBackground = Color(0xFFF1F5F9),
    surface = SlateMedium,
    onSurface = Color(0xFFF1F5F9)
)

/**
 * The light scheme uses the darker accent variants as primary and secondary, with white content
 * drawn on them.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = TealAccentDark,
    onPrimary = Color.White,
    secondary = GoldAccentDark,
    onSecondary = Color.White,
    tertiary = SlateLight,
    background = Color(0xFFFAF9F6),
    onBackground = Color(0xFF111114),
    surface = Color.White,
    onSurface = Color(0xFF111114)
)

@Composable
fun AppTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Because darkTheme defaults to true, callers that omit it get the dark scheme.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
