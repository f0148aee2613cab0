package com.example.ui.screens

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.abs

/**
 * A very short vibration for one wheel tick, stronger the faster the wheel turns ([velocity] in
 * degrees per millisecond, up to 4.5).
 */
internal fun triggerHapticTick(context: Context, velocity: Float) {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        context.getSystemService(Vibrator::class.java)
    }
    if (vibrator == null || !vibrator.hasVibrator()) return
    val amplitude = (40 + abs(velocity) / 4.5f * 160).toInt().coerceIn(1, 255)
    vibrator.vibrate(VibrationEffect.createOneShot(8L, amplitude))
}
