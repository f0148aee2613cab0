package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.example.R
import kotlin.math.abs

/**
 * The short tick of a spinning wheel (R.raw.crown_tick), played louder and higher the faster the
 * wheel turns. [prepare] loads the sound once; until it has loaded, ticks are silent.
 */
object LuxuryTickSynthesizer {
    private const val MAX_VELOCITY = 4.5f
    private var soundPool: SoundPool? = null
    private var tickSoundId = 0
    @Volatile
    private var loaded = false

    fun prepare(context: Context) {
        if (soundPool != null) return
        val pool = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        pool.setOnLoadCompleteListener { _, _, status -> loaded = status == 0 }
        tickSoundId = pool.load(context.applicationContext, R.raw.crown_tick, 1)
        soundPool = pool
    }

    /** [velocity] in degrees per millisecond, as spinWithTicks passes it. */
    fun playTick(velocity: Float) {
        val pool = soundPool ?: return
        if (!loaded) return
        val speed = (abs(velocity) / MAX_VELOCITY).coerceIn(0f, 1f)
        val volume = 0.25f + 0.75f * speed
        pool.play(tickSoundId, volume, volume, 1, 0, 0.9f + 0.3f * speed)
    }
}
