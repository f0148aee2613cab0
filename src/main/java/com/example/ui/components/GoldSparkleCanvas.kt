/*
 * Draws an animated full-size backdrop made of a dark vertical gradient, two breathing radial
 * glows, two wavy bezier strokes and 140 twinkling gold dots. The particle attributes come from a
 * fixed-seed Random and are remembered, so the layout stays the same on every frame. Three
 * infinite animations from one transition supply time, wave phase and a breathing multiplier. Each
 * frame, the Canvas reads them to recompute glow alpha, wave control points and each particle's
 * position and alpha. Draw order sets the layering: later calls paint over earlier ones.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun GoldSparkleCanvas(modifier: Modifier = Modifier) {
    // remember has no keys, so the list is built once and reused while this call stays in the
    // composition.
    val particles = remember {
        // The fixed seed makes the field the same every time, but each value depends on the order
        // of rng calls below, so adding or reordering a call reshuffles every particle.
        val rng = Random(1337)
        List(140) { index ->
            val x = rng.nextFloat()
            val y = rng.nextFloat()
            // Grouped sizes: tiny glowing glitters + some sweeping bigger stars
            val size = when {
                // This branch is tested first, so indices divisible by both 15 and 4 (0, 60, 120)
                // take the large size. Indices 0, 15, …, 135 give ten large dots with radius
                // 2.4–5.2, and all of them exceed the 2.0 halo threshold.
                index % 15 == 0 -> 2.4f + rng.nextFloat() * 2.8f
                // Every fourth remaining index gets radius 1.2–2.7, so some of these also pass the
                // 2.0 halo test and the 2.5 streak test.
                index % 4 == 0 -> 1.2f + rng.nextFloat() * 1.5f
                else -> 0.4f + rng.nextFloat() * 0.8f
            }
            // Resting alpha falls in 0.3–0.8, and the twinkle moves it up or down by as much as
            // 0.35.
            val alpha = 0.3f + rng.nextFloat() * 0.5f
            // Speed multiplies time, so a particle twinkles 0.7 to 2.5 times per 2π of time.
            val speed = 0.7f + rng.nextFloat() * 1.8f
            // A phase spanning about one sine period keeps the dots from twinkling in unison.
            val startPhase = rng.nextFloat() * 6.28f
            // Horizontal drift amplitude falls between −8 and +8 pixels.
            val driftX = (rng.nextFloat() - 0.5f) * 16f
            // nextInt(4) yields 0..3, one value for each branch of the colour switch further down.
            val colorIndex = rng.nextInt(4)
            // The arguments map by position, so size becomes radius, startPhase becomes phase and
            // colorIndex becomes colorTone.
            LuxuryGoldDust(x, y, size, alpha, speed, startPhase, driftX, colorIndex)
        }
    }
    
    // One transition drives all three animations, which share a single frame clock.
    val infiniteTransition = rememberInfiniteTransition(label = "luxury_gold_anim")
    
    // Time flow parameter (0 to 2PI)
    val time by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(7000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "time_flow"
    )

    // Elegant slow drifting wave phase
    val wavePhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_phase"
    )

    // A gorgeous pulsing multiplier for the whole atmosphere
    val breathMultiplier by infiniteTransition.animateFloat(
        initialValue = 0.8f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "aura_glow"
    )

    // fillMaxSize is appended after the caller's modifier, so the canvas always tries to fill the
    // space it is given.
    Canvas(modifier = modifier.fillMaxSize()) {
        // 1. Draw deep glossy obsidian surface gradient
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF070709), // deep Charcoal black
                    Color(0xFF0D0E13), // Dull deep graphite
                    Color(0xFF090A0D), // Dark slate
                    Color(0xFF050507)  // Near black
                )
            )
        )

        // 2. Glowing irradiating center near the top (creates a graceful faraway spotlight feel)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFFFDF73).copy(alpha = 0.22f * breathMultiplier),
                    Color(0xFFD4AF37).copy(alpha = 0.12f * breathMultiplier),
                    Color(0xFF8A6517).copy(alpha = 0.04f),
                    Color.Transparent
                ),
                center = Offset(size.width * 0.5f, size.height * 0.18f),
                radius = size.width * 0.75f
            )
        )
        
        // 3. Soft pulsing glow near the bottom-right
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFE5BE50).copy(alpha = 0.09f * breathMultiplier),
                    Color.Transparent
                ),
                center = Offset(size.width * 0.85f, size.height * 0.82f),
                radius = size.width * 0.7f
            )
        )

        // 4. Fluid flowing golden gradient strip (Bezier curve wave path)
        val wavePath1 = Path().apply {
            // Both endpoints stay fixed at the edges (35% and 34% of height), and only the two
            // control points sway, by up to 20 and 25 pixels, as wavePhase advances.
            moveTo(0f, size.height * 0.35f)
            cubicTo(
                size.width * 0.3f, size.height * 0.3f + sin(wavePhase) * 20f,
                size.width * 0.7f, size.height * 0.42f + cos(wavePhase) * 25f,
                size.width, size.height * 0.34f
            )
        }
        // The stroke's horizontal gradient is transparent at both ends, so the line fades out
        // toward the screen edges.
        drawPath(
            path = wavePath1,
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    Color(0xFFD4AF37).copy(alpha = 0.12f),
                    Color(0xFFFFE082).copy(alpha = 0.20f),
                    Color(0xFFD4AF37).copy(alpha = 0.12f),
                    Color.Transparent
                )
            ),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.5f, cap = StrokeCap.Round)
        )

        // 5. Fluid flowing golden gradient strip 2 (Mid-depth opposite cadence wave)
        val wavePath2 = Path().apply {
            // The second wave scales wavePhase by 0.8, so it moves more slowly than the first and
            // the two never stay in step.
            moveTo(0f, size.height * 0.72f)
            cubicTo(
                size.width * 0.35f, size.height * 0.78f + cos(wavePhase * 0.8f) * 22f,
                size.width * 0.65f, size.height * 0.65f + sin(wavePhase * 0.8f) * 22f,
                size.width, size.height * 0.74f
            )
        }
        drawPath(
            path = wavePath2,
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    Color(0xFFC8A265).copy(alpha = 0.10f),
                    Color(0xFFFFDF73).copy(alpha = 0.18f),
                    Color.Transparent
                )
            ),
            style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.8f, cap = StrokeCap.Round)
        )

        // 6. Individual sparkling gold dust & shiny glints
        particles.forEach { p ->
            // Compute alpha twinkling curve
            val twinkle = sin(time * p.speed + p.phase)
            // twinkle lies in −1..1. For example, baseAlpha 0.5 with twinkle −1 gives 0.15, while
            // baseAlpha 0.3 with twinkle −1 gives −0.05, which the clamp raises to 0.08, so no dot
            // fully vanishes.
            val alpha = (p.baseAlpha + twinkle * 0.35f).coerceIn(0.08f, 0.98f)

            // Any colorTone outside 0..2 falls through to the mustard tone.
            val baseColor = when(p.colorTone) {
                0 -> Color(0xFFFFDF73) // Warm soft gold
                1 -> Color(0xFFE5BE50) // Deep amber glowing gold
                2 -> Color(0xFFFFF7DC) // Soft moonlike halo white
                else -> Color(0xFFD49E34) // Mustard edge glint
            }

            // Subtle oscillating drift
            val driftShiftX = sin(time * 0.6f + p.phase) * p.driftX
            // Every particle shares the same ±10 px vertical sway amplitude, and its phase offsets
            // the timing.
            val driftShiftY = cos(time * 0.5f + p.phase) * 10f
            
            // Wrap coordinates around screen boundaries gracefully
            val actualX = (p.xRatio * size.width + driftShiftX + size.width) % size.width
            // As with x above, adding the full extent before % keeps the dividend non-negative
            // while drift is smaller than the extent, because Kotlin's float % keeps the
            // dividend's sign. For example, with yRatio 0, drift −5 and height 1000, (0 − 5 +
            // 1000) % 1000 = 995, so the dot wraps to the bottom.
            val actualY = (p.yRatio * size.height + driftShiftY + size.height) % size.height

            // Give particles soft halo glow depending on size
            if (p.radius > 2.0f) {
                // The halo is drawn before the core dot so the core stays on top, and it uses 2.8×
                // the radius at 30% of the dot's alpha.
                drawCircle(
                    color = baseColor.copy(alpha = alpha * 0.3f),
                    radius = p.radius * 2.8f,
                    center = Offset(actualX, actualY)
                )
            }
            
            // Core point dot
            drawCircle(
                color = baseColor.copy(alpha = alpha),
                radius = p.radius,
                center = Offset(actualX, actualY)
            )

            // Add sparkling cross-shaped streaks to the biggest stars when they peak
            if (p.radius > 2.5f && twinkle > 0.35f) {
                // For radius 4, each arm reaches 12.8 px on each side of the centre.
                val crossLen = p.radius * 3.2f
                // Because twinkle only exceeds 0.35 here, streakAlpha runs from about 0.26 to
                // 0.75, and the 0.85 cap is never reached.
                val streakAlpha = (twinkle * 0.75f).coerceIn(0f, 0.85f)
                drawLine(
                    color = Color(0xFFFFF9E6).copy(alpha = streakAlpha),
                    start = Offset(actualX - crossLen, actualY),
                    end = Offset(actualX + crossLen, actualY),
                    strokeWidth = 1f
                )
                // The vertical arm mirrors the horizontal one, forming a plus-shaped glint.
                drawLine(
                    color = Color(0xFFFFF9E6).copy(alpha = streakAlpha),
                    start = Offset(actualX, actualY - crossLen),
                    end = Offset(actualX, actualY + crossLen),
                    strokeWidth = 1f
                )
            }
        }
    }
}

// Luxury Gold Particle data structure representing a gentle drifting gold dust point
private data class LuxuryGoldDust(
    val xRatio: Float,
    val yRatio: Float,
    val radius: Float,
    val baseAlpha: Float,
    val speed: Float,
    val phase: Float,
    val driftX: Float,
    val colorTone: Int
)
