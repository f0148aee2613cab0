/*
 * Renders a pressable, gradient-styled button whose colours, border and shadow come from one of
 * four variant branches. A shared interaction source feeds both the click handling and a pressed
 * state, which drives a spring-animated shrink. The modifier chain layers transform, shadow,
 * gradient border, clipped background, ripple, then top highlight and bottom shade over the
 * content. While loading, the label row is replaced by a private spinner of fading dots that
 * rotates forever.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Colours come only from variant. Clicks are ignored when enabled is false or loading is true. An
 * icon and the arrow can both show on the same side, icon nearer the text on START and farther
 * from it on END.
 */
@Composable
fun LuxuryVakilinoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String,
    variant: VakilinoButtonVariant = VakilinoButtonVariant.GOLD,
    icon: ImageVector? = null,
    iconPosition: VakilinoIconPosition = VakilinoIconPosition.END,
    showArrow: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Dp = 50.dp,
    shape: RoundedCornerShape = RoundedCornerShape(16.dp),
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.Bold,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    fullWidth: Boolean = true
) {
    // Remembered so the same source survives recomposition; it is passed to clickable below, which
    // is what emits the press interactions that isPressed observes.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Shrinks to 97% only while a live press is held, so a disabled or loading button never reacts
    // visually. The low-stiffness bouncy spring makes release overshoot slightly past 1 before
    // settling.
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled && !loading) 0.970f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "btn_press_scale"
    )

    // Define theme gradients and colors for each variant strictly
    data class ButtonStyle(
        val bgBrush: Brush,
        val borderBrush: Brush,
        val contentColor: Color,
        val iconColor: Color,
        val highlightColor: Color
    )

    // A when used as a value must cover every variant; each branch builds its own gradients, and
    // text and icon share one colour in every branch.
    val style = when (variant) {
        VakilinoButtonVariant.GOLD -> {
            val bg = Brush.verticalGradient(listOf(Color(0xFFFEE79A), Color(0xFFE5BE50), Color(0xFFCA982E), Color(0xFFD8A93E), Color(0xFFB68420)))
            // An end offset of infinity makes Compose stretch the gradient to the far corner of
            // the drawn area, so it runs diagonally from top-left to bottom-right; the other
            // branches get the same diagonal from linearGradient's default start and end.
            val border = Brush.linearGradient(listOf(Color(0xFFFFF2A3), Color(0xFFE5BE50), Color(0xFF946F19), Color(0xFFDFB757), Color(0xFFFFF6B8)), Offset(0f,0f), Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY))
            ButtonStyle(bg, border, Color(0xFF141416), Color(0xFF141416), Color.White.copy(alpha = 0.35f))
        }
        VakilinoButtonVariant.BLACK_GOLD -> {
            val bg = Brush.verticalGradient(listOf(Color(0xFF222227), Color(0xFF131317), Color(0xFF09090C), Color(0xFF060608)))
            val border = Brush.linearGradient(listOf(Color(0xFFD4AF37), Color(0xFF634D15), Color(0xFFE5BE50), Color(0xFF8A6517)))
            ButtonStyle(bg, border, Color(0xFFFFDF73), Color(0xFFFFDF73), Color.White.copy(alpha = 0.15f))
        }
        VakilinoButtonVariant.RUBY_RED -> {
            val bg = Brush.verticalGradient(listOf(Color(0xFFA81C38), Color(0xFF801026), Color(0xFF5B0819), Color(0xFF3E030F)))
            val border = Brush.linearGradient(listOf(Color(0xFFFFDF73), Color(0xFFB8860B), Color(0xFFFFEA9F), Color(0xFF8B6508)))
            ButtonStyle(bg, border, Color(0xFFFFDF73), Color(0xFFFFDF73), Color.White.copy(alpha = 0.22f))
        }
        VakilinoButtonVariant.CANCEL -> {
            val bg = Brush.verticalGradient(listOf(Color(0xFF26262D), Color(0xFF18181D), Color(0xFF101014)))
            val border = Brush.linearGradient(listOf(Color(0xFF8A6517), Color(0xFF4A370D), Color(0xFF6B5115)))
            ButtonStyle(bg, border, Color(0xFFE5D5B5), Color(0xFFE5D5B5), Color.White.copy(alpha = 0.12f))
        }
    }

    // Disabled buttons get a flatter 2dp shadow on top of the reduced alpha set in graphicsLayer.
    val elevation = if (enabled) 8.dp else 2.dp
    // Only GOLD and RUBY_RED tint the spot shadow with their hue; BLACK_GOLD and CANCEL share a
    // dark shadow.
    val shadowColor = when (variant) {
        VakilinoButtonVariant.GOLD -> Color(0xFFD4AF37).copy(alpha = 0.35f)
        VakilinoButtonVariant.RUBY_RED -> Color(0xFFA81C38).copy(alpha = 0.4f)
        else -> Color.Black.copy(alpha = 0.6f)
    }

    // Modifier order matters here. graphicsLayer comes first so scale and alpha also apply to
    // shadow, border and background. shadow precedes clip so it is not cut off. clip precedes
    // background and clickable so the fill and ripple stay inside the rounded shape. padding comes
    // last so only the content is inset.
    Box(
        modifier = modifier
            .height(height)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // Fades the whole button, shadow included, when disabled.
                alpha = if (enabled) 1f else 0.55f
            }
            .shadow(
                elevation = elevation,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.4f),
                spotColor = shadowColor
            )
            .border(BorderStroke(1.5.dp, style.borderBrush), shape)
            .clip(shape)
            .background(style.bgBrush)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = style.contentColor.copy(alpha = 0.20f)),
                enabled = enabled && !loading,
                onClick = onClick
            )
            .drawWithContent {
                // Draws what follows in the chain (the children) first, then paints both gradients
                // over them. size here is the full unpadded button, so a 50dp height gets a
                // highlight fading out by 22.5dp and a shade starting at 32.5dp.
                drawContent()
                // Specular highlight fading down from the top edge
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(style.highlightColor, Color.Transparent),
                        startY = 0f,
                        endY = size.height * 0.45f
                    ),
                    topLeft = Offset(0f, 0f),
                    size = size
                )
                // Inner bottom shadow depth edge
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.25f)),
                        startY = size.height * 0.65f,
                        endY = size.height
                    ),
                    topLeft = Offset(0f, 0f),
                    size = size
                )
            }
            .padding(contentPadding),
        contentAlignment = Alignment.Center
    ) {
        // The spinner keeps the button's height and shape, and clickable is already off while
        // loading, so repeated taps cannot fire onClick.
        if (loading) {
            ButtonSpinner(
                modifier = Modifier.size(22.dp),
                color = style.contentColor
            )
        } else {
            // With fullWidth the row spans the padded width and Arrangement.Center keeps its items
            // in the middle; without it the row wraps its content inside the centred Box.
            Row(
                modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leading Icon
                if (icon != null && iconPosition == VakilinoIconPosition.START) {
                    // Icon size follows the numeric font size read as dp, ignoring font scaling:
                    // the default 14.sp gives 14 + 4 = 18dp.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(fontSize.value.dp + 4.dp),
                        tint = style.iconColor
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }

                // The auto-mirrored left arrow flips to point right in right-to-left layouts.
                if (showArrow && iconPosition == VakilinoIconPosition.START) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = style.iconColor
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }

                // A single ellipsized line keeps long labels from growing the fixed-height button.
                Text(
                    text = text,
                    color = style.contentColor,
                    fontSize = fontSize,
                    fontWeight = fontWeight,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // Mirrors the START branch with the spacer placed before the icon, so the gap
                // always sits between icon and text.
                if (icon != null && iconPosition == VakilinoIconPosition.END) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(fontSize.value.dp + 4.dp),
                        tint = style.iconColor
                    )
                }

                if (showArrow && iconPosition == VakilinoIconPosition.END) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = style.iconColor
                    )
                }
            }
        }
    }
}

/**
 * Draws count dots evenly spaced on a circle, each dimmer than the last, and spins the whole
 * canvas one full turn every durationMillis.
 */
@Composable
private fun ButtonSpinner(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    strokeWidth: Dp = 2.5.dp,
    count: Int = 8,
    durationMillis: Int = 1000
) {
    // Linear easing with Restart gives constant speed; the jump from 360 back to 0 is the same
    // angle, so no visible jump.
    val infiniteTransition = rememberInfiniteTransition(label = "btn_spinner")
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    // Rotation is read inside the graphicsLayer block, so each frame only updates the layer's
    // transform instead of recomposing or redrawing the dots.
    androidx.compose.foundation.Canvas(
        modifier = modifier.graphicsLayer {
            rotationZ = rotation
        }
    ) {
        // Dot centres are inset by one dot radius so each dot's edge just touches the bounds: at
        // 22dp, 11 − 2.5 = 8.5dp, plus the 2.5dp dot radius reaches 11dp.
        val radius = size.minDimension / 2 - strokeWidth.toPx()
        for (i in 0 until count) {
            // With the default count of 8, dots sit every 45 degrees starting at the positive x
            // axis, advancing clockwise because screen y points down.
            val angleDegrees = i * (360f / count)
            val angleRads = Math.toRadians(angleDegrees.toDouble())
            val x = center.x + radius * cos(angleRads).toFloat()
            val y = center.y + radius * sin(angleRads).toFloat()
            // Alpha falls linearly from 1 for the first dot to 1/count for the last, 0.125 with
            // eight dots, which gives the spinner its fading tail.
            val alpha = 1f - (i.toFloat() / count)
            drawCircle(
                color = color.copy(alpha = alpha),
                radius = strokeWidth.toPx(),
                center = Offset(x, y)
            )
        }
    }
}
