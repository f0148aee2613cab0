package com.example.data

import android.util.Log
import java.lang.StringBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Cancels the stream job if no text has arrived once the timeout elapses.
internal suspend fun firstTokenWatchdog(
    firstTokenTimeoutMs: Long,
    accumulated: StringBuilder,
    streamJob: Job
) {
    // Only the first token is guarded: once any text has been appended, the stream may run without
    // a limit.
    delay(firstTokenTimeoutMs)
    if (accumulated.isEmpty()) {
        Log.w("GeminiClient", "No first token within ${firstTokenTimeoutMs}ms, switching model/attempt")
        streamJob.cancel()
    }
}
