/*
 * Defines the color constants for the app's palettes; TealAccent and GoldAccentDark share one
 * value, as do CardBgDark with SlateMedium and CardBgLight with SlateLight.
 */
@file:JvmName("ColorKt")

package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val SlateDark = Color(0xFF060608)
val SlateMedium = Color(0xFF111114)
val SlateLight = Color(0xFF1E1E24)
val TealAccent = Color(0xFFD4AF37)
val TealAccentDark = Color(0xFFB89025)
val GoldAccent = Color(0xFFFFDF73)
val GoldAccentDark = Color(0xFFD4AF37)
val ChampagneGold = Color(0xFFE8D3A2)

val CardBgDark = Color(0xFF111114)
val CardBgLight = Color(0xFF1E1E24)

val GlassBgLight = Color(0x33FFFFFF)
val GlassBgDark = Color(0x1F000000)
