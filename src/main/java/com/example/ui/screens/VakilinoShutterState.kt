/*
 * Tracks how far a header of up to four stacked sections has been folded away by scrolling, stored
 * as a single pixel offset clamped to the sum of the sections' measured heights. Heights arrive
 * through onSectionMeasured, and scroll deltas arrive through nestedScrollConnection or
 * onScrollDelta. Both of those write collapsePxState, and every progress value, per-section
 * fraction and layout metric is derived from it on read. Until a section in the active range
 * reports a positive height, the constructor's fallback length serves as the collapse range.
 */
package com.example.ui.screens

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.roundToInt

@Stable
class VakilinoShutterState(
    defaultMaxCollapsePx: Float = 540f,
    val activeSectionCount: Int = 4,
    private val isListAtTopProvider: () -> Boolean = { true }
) {
    // Kept at least 1 so the fallback range can never be zero or negative.
    private val fallbackMaxCollapsePx = defaultMaxCollapsePx.coerceAtLeast(1f)
    // Always has four slots regardless of activeSectionCount, but only the first
    // activeSectionCount slots (clamped to 1..4) count toward the range. This plain array is not
    // snapshot state, so only writes to collapsePxState notify Compose readers.
    private val sectionHeightsPx = IntArray(4)
    // The raw offset can exceed a range that later shrinks, so readers go through collapsePx,
    // which clamps it.
    private var collapsePxState by mutableFloatStateOf(0f)

    fun getSectionMeasuredHeight(sectionIndex: Int): Int =
        sectionHeightsPx[sectionIndex.coerceIn(0, 3)]

    val maxCollapsePx: Float
        get() {
            // Example: heights 120, 200, 0, 0 with four active sections give 320, while all zeros
            // fall back to the constructor value.
            val total = (0 until activeSectionCount.coerceIn(1, 4)).sumOf { sectionHeightsPx[it] }
            return if (total > 0) total.toFloat() else fallbackMaxCollapsePx
        }

    val collapsePx: Float
        get() = collapsePxState.coerceIn(0f, maxCollapsePx)

    val overallProgress: Float
        get() = (collapsePx / maxCollapsePx.coerceAtLeast(1f)).coerceIn(0f, 1f)

    // Small tolerances absorb float rounding so the two ends register as fully open or fully
    // closed.
    val isFullyOpen: Boolean get() = overallProgress <= 0.0001f
    val isFullyClosed: Boolean get() = overallProgress >= 0.9999f

    // Each section starts collapsing slightly after the previous one, giving a staggered fold.
    fun sectionProgress(sectionIndex: Int): Float {
        val totalProgress = overallProgress
        if (totalProgress <= 0f) return 0f
        if (totalProgress >= 1f) return 1f

        val lastIndex = activeSectionCount.coerceIn(1, 4) - 1
        val normalizedIndex = sectionIndex.coerceIn(0, lastIndex)
        val overlap = 0.03f
        // Each later section starts 0.03 after the previous one, so the window shrinks to keep the
        // last section ending at 1, with a floor of 0.85. Example with four sections: tailEnd is
        // 0.91 and section 2 spans 0.06 to 0.97, so an overall progress of 0.5 gives (0.5 - 0.06)
        // / 0.91 ≈ 0.48.
        val tailEnd = (1f - lastIndex.coerceAtLeast(0) * overlap).coerceIn(0.85f, 1f)
        val segmentStart = normalizedIndex * overlap
        val segmentEnd = (segmentStart + tailEnd).coerceAtMost(1f)
        return ((totalProgress - segmentStart) / (segmentEnd - segmentStart).coerceAtLeast(0.0001f))
            .coerceIn(0f, 1f)
    }

    fun visibleHeightFraction(sectionIndex: Int): Float {
        val progress = sectionProgress(sectionIndex)
        return (1f - progress).coerceIn(0f, 1f)
    }

    fun computeSectionMetrics(sectionIndex: Int, fullHeightPx: Int = getSectionMeasuredHeight(sectionIndex)): VakilinoShutterSectionMetrics {
        val safeHeight = fullHeightPx.coerceAtLeast(0)
        val progress = sectionProgress(sectionIndex)
        val visibleFraction = (1f - progress).coerceIn(0f, 1f)

        // The exact ends are handled separately so a fully open section keeps its whole height and
        // a closed one gets 0 without rounding.
        val visibleHeightPx = when {
            progress <= 0f -> safeHeight
            progress >= 1f -> 0
            else -> (safeHeight * visibleFraction).roundToInt().coerceIn(0, safeHeight)
        }
        
        // The section shrinks to 90% at full collapse. Alpha stays 1 until progress passes 0.85,
        // then fades linearly, so 0.9 gives about 0.67.
        val scale = (1f - progress * 0.1f).coerceIn(0.9f, 1f)
        val alpha = when {
            progress <= 0.85f -> 1f
            else -> ((1f - progress) / 0.15f).coerceIn(0f, 1f)
        }

        return VakilinoShutterSectionMetrics(
            sectionIndex = sectionIndex.coerceIn(0, 3),
            sectionProgress = progress,
            visibleHeightFraction = visibleFraction,
            fullHeightPx = safeHeight,
            visibleHeightPx = visibleHeightPx,
            topEdgeOffsetY = 0f,
            translationX = 0f,
            rotationZ = 0f,
            topAnchoredScaleY = scale,
            contentAlpha = alpha
        )
    }

    // Builds the metrics of an untouched section without reading the current scroll state.
    fun openSectionMetrics(sectionIndex: Int, fullHeightPx: Int): VakilinoShutterSectionMetrics =
        VakilinoShutterSectionMetrics(
            sectionIndex = sectionIndex.coerceIn(0, 3),
            sectionProgress = 0f,
            visibleHeightFraction = 1f,
            fullHeightPx = fullHeightPx.coerceAtLeast(0),
            visibleHeightPx = fullHeightPx.coerceAtLeast(0),
            topEdgeOffsetY = 0f,
            translationX = 0f,
            rotationZ = 0f,
            topAnchoredScaleY = 1f,
            contentAlpha = 1f
        )

    val nestedScrollConnection = object : NestedScrollConnection {
        override suspend fun onPreFling(available: Velocity): Velocity = super.onPreFling(available)

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
            super.onPostFling(consumed, available)

        // Upward deltas (negative y) collapse the header before the child list scrolls, while
        // downward deltas reopen it first only when the list reports being at its top.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            if (available.y < 0f) {
                val consumedY = onScrollDelta(available.y, isListAtTopProvider())
                return if (consumedY != 0f) Offset(0f, consumedY) else Offset.Zero
            }
            if (available.y > 0f && isListAtTopProvider() && collapsePxState > 0f) {
                val consumedY = onScrollDelta(available.y, true)
                return if (consumedY != 0f) Offset(0f, consumedY) else Offset.Zero
            }
            return Offset.Zero
        }

        // Takes the downward delta the child left unconsumed, so overscrolling at the top of the
        // list reopens the header.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            if (available.y > 0f && isListAtTopProvider() && collapsePxState > 0f) {
                val consumedY = onScrollDelta(available.y, true)
                return if (consumedY != 0f) Offset(0f, consumedY) else Offset.Zero
            }
            return Offset.Zero
        }
    }

    fun onSectionMeasured(sectionIndex: Int, fullHeightPx: Int) {
        // Ignores out-of-range indices, non-positive heights and unchanged values, so repeated
        // measurements do nothing.
        if (sectionIndex !in 0..3 || fullHeightPx <= 0 || sectionHeightsPx[sectionIndex] == fullHeightPx) return
        // Keeps the folded fraction when the range changes: 270 of 540 (0.5) becomes 300 once the
        // total grows to 600. A fully open header stays at 0.
        val previousMax = maxCollapsePx
        val currentProgress = if (previousMax > 0f) {
            (collapsePxState / previousMax).coerceIn(0f, 1f)
        } else 0f
        sectionHeightsPx[sectionIndex] = fullHeightPx
        if (currentProgress > 0f) {
            collapsePxState = (currentProgress * maxCollapsePx).coerceIn(0f, maxCollapsePx)
        }
    }

    fun setProgressForTest(progress: Float) {
        collapsePxState = (progress.coerceIn(0f, 1f) * maxCollapsePx).coerceIn(0f, maxCollapsePx)
    }

    fun reset() { collapsePxState = 0f }

    // Returns the part of the delta it consumed, with the same sign as the input, so callers can
    // pass the remainder on. Example: at an offset of 100 out of 540, an input of -50 moves the
    // offset to 150 and returns -50. An input of 150 with the list at its top moves the offset to
    // 0 and returns 100.
    fun onScrollDelta(availableY: Float, isListAtTop: Boolean = isListAtTopProvider()): Float {
        val maxCollapse = maxCollapsePx
        if (maxCollapse <= 0f || availableY == 0f) return 0f
        return if (availableY < 0f) {
            val oldValue = collapsePxState.coerceIn(0f, maxCollapse)
            if (oldValue >= maxCollapse) return 0f
            val newValue = (oldValue - availableY).coerceIn(0f, maxCollapse)
            collapsePxState = newValue
            -(newValue - oldValue)
        } else {
            // Reopening is refused while the list is scrolled away from its top.
            if (!isListAtTop) return 0f
            val oldValue = collapsePxState.coerceIn(0f, maxCollapse)
            if (oldValue <= 0f) return 0f
            val newValue = (oldValue - availableY).coerceIn(0f, maxCollapse)
            collapsePxState = newValue
            oldValue - newValue
        }
    }
}
