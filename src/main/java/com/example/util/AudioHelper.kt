/*
 * Starts and stops microphone recording and local file playback, handing the live MediaRecorder or
 * MediaPlayer back to the caller. A recorder from startRecording must later be passed to
 * stopRecording, which stops and releases it. A player from playAudio releases itself when
 * playback completes, and stopPlayback ends it early. Any failure is logged and turned into a null
 * result or a no-op.
 */
package com.example.util

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File

object AudioHelper {
    private const val TAG = "AudioHelper"

    fun startRecording(context: Context, outputFile: File): MediaRecorder? {
        var recorder: MediaRecorder? = null
        return try {
            // Android 12 and later use the context-taking constructor, while older versions use
            // the deprecated no-argument one.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            recorder.apply {
                // MediaRecorder requires this order: source, then format, then encoder, then
                // output file, then prepare and start. Reordering these calls throws
                // IllegalStateException.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(outputFile.absolutePath)
                prepare()
                start()
            }
            recorder
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start recording", e)
            // The recorder is still null if the constructor threw. Otherwise it is released here,
            // so a failed start leaves no open microphone.
            recorder?.release()
            null
        }
    }

    fun stopRecording(recorder: MediaRecorder?) {
        try {
            recorder?.apply {
                try {
                    // stop() can throw when nothing was recorded. The finally block still releases
                    // the recorder, and the outer catch logs the error.
                    stop()
                } finally {
                    release()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop recording", e)
        }
    }

    fun playAudio(file: File, onCompletion: () -> Unit): MediaPlayer? {
        if (!file.exists()) {
            Log.e(TAG, "File does not exist: ${file.absolutePath}")
            return null
        }
        val player = MediaPlayer()
        return try {
            player.apply {
                setDataSource(file.absolutePath)
                prepare()
                // After onCompletion runs, the player releases itself, so the caller's reference
                // is no longer usable once playback ends.
                setOnCompletionListener {
                    onCompletion()
                    release()
                }
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play audio", e)
            // A player that fails to load is released before null is returned.
            player.release()
            null
        }
    }

    fun stopPlayback(player: MediaPlayer?) {
        try {
            player?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop playback", e)
        }
    }
}
