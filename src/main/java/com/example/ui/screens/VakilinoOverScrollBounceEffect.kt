/*
 * Gives vertical lists an overscroll effect: drag input the list cannot use moves the content by a
 * resisted offset, a fling springs it back, and a gold gradient is painted at whichever edge is
 * stretched. applyToScroll first lets an existing offset absorb a drag in the opposite direction,
 * then passes the rest to performScroll and turns leftover user input into more offset.
 * applyToFling either kicks the content using leftover velocity when it is at rest, or springs an
 * existing offset back to zero. overscrollOffset is the shared state: scroll handling writes it
 * directly, fling animations write it each frame, and effectModifier reads it to translate and
 * paint.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Vakilino-themed pull-to-bounce for LazyColumn: content follows the finger with a
 * brand glow (light gold → deep gold) at the top edge (drag downward) or the bottom edge (drag upward).
 */
internal class VakilinoOverScrollBounceEffect(
    private val scope: CoroutineScope,
    private val glowColor: Color = Color(0xFFFFDF73),
    private val secondaryGlowColor: Color = Color(0xFFD4AF37),
    private val maxBouncePx: Float = 280f,
) : OverscrollEffect {

    /** 0f = at rest; positive = pulled down (top bounce); negative = pulled up (bottom bounce). */
    var overscrollOffset by mutableFloatStateOf(0f)
        /**
         * Only the scroll and fling handlers change the offset; because it is snapshot state, each
         * write causes the layer and draw blocks to run again.
         */
        private set

    /**
     * Mirrors the offset so fling animations start from the current position; scroll handling
     * updates it through launched snapTo calls because applyToScroll cannot suspend.
     */
    private val animatable = Animatable(0f)

    /**
     * Stays true while content is displaced or an animation is running, including the kick that
     * starts from zero.
     */
    override val isInProgress: Boolean
        get() = overscrollOffset != 0f || animatable.isRunning

    override fun applyToScroll(
        delta: Offset,
        source: NestedScrollSource,
        performScroll: (Offset) -> Offset,
    ): Offset {
        // remainingY is the part of the drag that is left for the list after the offset has been
        // reduced.
        var remainingY = delta.y
        var preConsumedY = 0f
        // When the content is pulled down and the drag goes up, the offset shrinks before the list
        // scrolls; offset 30 with delta -50 gives take -30, offset 0, preConsumedY -30 and -20
        // passed to the list.
        if (overscrollOffset > 0f && remainingY < 0f) {
            val take = remainingY.coerceAtLeast(-overscrollOffset)
            val newOffset = (overscrollOffset + take).coerceAtLeast(0f)
            val consumed = newOffset - overscrollOffset
            overscrollOffset = newOffset
            remainingY -= consumed
            preConsumedY = consumed
            scope.launch { animatable.snapTo(newOffset) }
        } else if (overscrollOffset < 0f && remainingY > 0f) {
            // Mirror case: offset -30 with delta +50 gives take 30, offset 0, and 20 passed on.
            val take = remainingY.coerceAtMost(-overscrollOffset)
            val newOffset = (overscrollOffset + take).coerceAtMost(0f)
            val consumed = newOffset - overscrollOffset
            overscrollOffset = newOffset
            remainingY -= consumed
            preConsumedY = consumed
            scope.launch { animatable.snapTo(newOffset) }
        }
        // The x delta goes through unchanged; only y is affected.
        val scrollDelta = performScroll(Offset(delta.x, remainingY))
        val unconsumedY = remainingY - scrollDelta.y
        // Only direct drags grow the offset; leftover from fling-driven scrolling is left to
        // applyToFling.
        if (source == NestedScrollSource.UserInput && unconsumedY != 0f) {
            // Resistance is 0.44 at rest and falls linearly with displacement, reaching its floor
            // of 0.066 at 85% of maxBouncePx; at offset 140 of 280 it is 0.22, so 40 px of
            // leftover adds 8.8.
            val resistance =
                (1f - (kotlin.math.abs(overscrollOffset) / maxBouncePx).coerceIn(0f, 0.85f)) * 0.44f
            val newOffset = (overscrollOffset + unconsumedY * resistance).coerceIn(-maxBouncePx, maxBouncePx)
            val consumed = newOffset - overscrollOffset
            overscrollOffset = newOffset
            scope.launch { animatable.snapTo(newOffset) }
            // Only the actual offset change counts as consumed, so the part of unconsumedY that
            // resistance held back is still reported as unconsumed.
            return Offset(scrollDelta.x, scrollDelta.y + preConsumedY + consumed)
        }
        return Offset(scrollDelta.x, scrollDelta.y + preConsumedY)
    }

    override suspend fun applyToFling(
        velocity: Velocity,
        performFling: suspend (Velocity) -> Velocity,
    ) {
        // At rest the list takes the fling first. The velocity the list could not consume then
        // drives a short kick. For example, 4000 times 0.045 gives 180, which is inside the ±182
        // limit of 0.65 × 280.
        if (overscrollOffset == 0f) {
            val leftover = velocity - performFling(velocity)
            // Leftover velocity of 50 or less leaves the content at rest with no kick.
            if (kotlin.math.abs(leftover.y) > 50f) {
                val impulseScale = 0.045f
                val releaseTarget =
                    (leftover.y * impulseScale).coerceIn(-maxBouncePx * 0.65f, maxBouncePx * 0.65f)
                // finally sets the offset back to zero even if an animation is cancelled partway.
                try {
                    animatable.snapTo(0f)
                    // An 85 ms move out, followed by an underdamped spring (damping 0.5) that
                    // overshoots slightly before it settles.
                    animatable.animateTo(releaseTarget, tween(85)) { overscrollOffset = value }
                    animatable.animateTo(0f, spring(stiffness = 400f, dampingRatio = 0.5f)) {
                        overscrollOffset = value
                    }
                } catch (_: Exception) {
                    // interrupted animations fall through to the reset below
                } finally {
                    overscrollOffset = 0f
                }
            }
        } else {
            // The content is already displaced, so the list gets no fling and the offset springs
            // back from where it is.
            try {
                // Syncs the animatable first, because launched snapTo calls from scrolling may not
                // have run yet.
                animatable.snapTo(overscrollOffset)
                animatable.animateTo(0f, spring(stiffness = 400f, dampingRatio = 0.5f)) {
                    overscrollOffset = value
                }
            } catch (_: Exception) {
                // interrupted animations fall through to the reset below
            } finally {
                overscrollOffset = 0f
            }
        }
    }

    /**
     * Built once; the reads inside its lambdas are state reads, so the output follows the offset
     * without rebuilding the modifier.
     */
    override val effectModifier: Modifier =
        Modifier
            .graphicsLayer {
                // Moves the whole content by the offset, down for a top bounce and up for a bottom
                // bounce.
                translationY = overscrollOffset
            }
            .drawWithContent {
                // Content is drawn first so the glow sits on top of it.
                drawContent()
                val y = overscrollOffset
                // A 0.5 px dead zone skips drawing when the offset is practically at rest.
                if (y > 0.5f) {
                    val intensity = (y / maxBouncePx).coerceIn(0f, 1f)
                    // Grows with the pull but is capped at 42% of the height; y = 100 gives 24 dp
                    // in pixels plus 70.
                    val glowHeight = (24.dp.toPx() + y * 0.7f).coerceAtMost(size.height * 0.42f)
                    // y = 140 of 280 gives intensity 0.5 and alpha 0.225; the middle stop uses 35%
                    // of that alpha.
                    val alpha = (intensity * 0.45f).coerceIn(0.08f, 0.48f)
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                glowColor.copy(alpha = alpha),
                                secondaryGlowColor.copy(alpha = alpha * 0.35f),
                                Color.Transparent,
                            ),
                            startY = 0f,
                            endY = glowHeight,
                        ),
                        topLeft = Offset.Zero,
                        size = Size(size.width, glowHeight),
                    )
                    // A thin stripe across the top edge that fades to transparent at both sides
                    // and is brightest in the middle.
                    val stripeH = 1.8f.dp.toPx()
                    val stripeAlpha = (intensity * 0.85f).coerceIn(0.2f, 0.9f)
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                glowColor.copy(alpha = stripeAlpha),
                                secondaryGlowColor.copy(alpha = (intensity * 0.95f).coerceIn(0.3f, 1f)),
                                glowColor.copy(alpha = stripeAlpha),
                                Color.Transparent,
                            ),
                        ),
                        topLeft = Offset.Zero,
                        size = Size(size.width, stripeH),
                    )
                } else if (y < -0.5f) {
                    // Mirror of the top glow, using the absolute offset, with the gradient
                    // reversed so the strongest color lies on the bottom edge.
                    val intensity = (kotlin.math.abs(y) / maxBouncePx).coerceIn(0f, 1f)
                    val glowHeight = (24.dp.toPx() + kotlin.math.abs(y) * 0.7f).coerceAtMost(size.height * 0.42f)
                    val alpha = (intensity * 0.45f).coerceIn(0.08f, 0.48f)
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                secondaryGlowColor.copy(alpha = alpha * 0.35f),
                                glowColor.copy(alpha = alpha),
                            ),
                            startY = size.height - glowHeight,
                            endY = size.height,
                        ),
                        topLeft = Offset(0f, size.height - glowHeight),
                        size = Size(size.width, glowHeight),
                    )
                    // Same stripe, placed on the bottom edge.
                    val stripeH = 1.8f.dp.toPx()
                    val stripeAlpha = (intensity * 0.85f).coerceIn(0.2f, 0.9f)
                    drawRect(
                        brush =
                            Brush.horizontalGradient(
                                colors =
                                    listOf(
                                        Color.Transparent,
                                        glowColor.copy(alpha = stripeAlpha),
                                        secondaryGlowColor.copy(alpha = (intensity * 0.95f).coerceIn(0.3f, 1f)),
                                        glowColor.copy(alpha = stripeAlpha),
                                        Color.Transparent,
                                    ),
                            ),
                        topLeft = Offset(0f, size.height - stripeH),
                        size = Size(size.width, stripeH),
                    )
                }
            }
}
