/*
 * An immutable snapshot of one shutter section's progress, visible size, offsets and transform
 * values, computed elsewhere.
 */
package com.example.ui.screens

data class VakilinoShutterSectionMetrics(
    val sectionIndex: Int,
    val sectionProgress: Float,
    val visibleHeightFraction: Float,
    val fullHeightPx: Int,
    val visibleHeightPx: Int,
    val topEdgeOffsetY: Float,
    val translationX: Float,
    val rotationZ: Float,
    val topAnchoredScaleY: Float,
    val contentAlpha: Float
)
