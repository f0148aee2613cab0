/*
 * Animates a flywheel-style spin after a drag: the angle advances by velocity times elapsed
 * milliseconds, velocity decays each frame, and a sound plus a haptic tick fire every 6 degrees
 * travelled.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.LuxuryTickSynthesizer
import kotlinx.coroutines.delay
import kotlin.math.abs

suspend fun spinWithTicks(
    context: Context,
    dragVelocity: MutableState<Float>,
    rotationAngle: MutableState<Float>,
    lastTickAngle: MutableState<Float>
) {
    // Clamped to 4.5 degrees per millisecond; from that cap, decaying by 0.965 per frame reaches
    // the 0.005 stop threshold after about 191 frames, roughly 2.3 seconds at 12 ms each.
    var velocity = dragVelocity.value.coerceIn(-4.5f, 4.5f)
    val decayFactor = 0.965f
    var lastTime = System.currentTimeMillis()
    
    while (abs(velocity) > 0.005f) {
        val currentTime = System.currentTimeMillis()
        val dt = (currentTime - lastTime).toFloat()
        lastTime = currentTime
        
        var currentRot = rotationAngle.value
        currentRot += velocity * dt
        rotationAngle.value = currentRot
        
        // Tick once every 6 degrees of rotation
        val rotationDelta = abs(currentRot - lastTickAngle.value)
        if (rotationDelta >= 6.0f) {
            LuxuryTickSynthesizer.playTick(velocity)
            triggerHapticTick(context, velocity)
            lastTickAngle.value = currentRot
        }
        
        velocity *= decayFactor
        delay(12L)
    }
}
