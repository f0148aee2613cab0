package com.example.data

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal fun appContext(): Context = ApplicationProvider.getApplicationContext()

/** The app's database class, built in memory so each test starts empty. */
internal fun inMemoryDb(): AppDatabase =
    Room.inMemoryDatabaseBuilder(appContext(), AppDatabase::class.java).build()

/**
 * Subscribes to a view-model StateFlow and runs the main looper until [done] holds, so work the
 * view model posts to its Main scope gets to run while the test thread waits.
 */
internal fun <T> StateFlow<T>.awaitValue(done: (T) -> Boolean): T {
    val job = CoroutineScope(Dispatchers.Default).launch { collect {} }
    try {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(value)) return value
            Thread.sleep(10)
        }
        fail("timed out, last value: $value")
        throw IllegalStateException()
    } finally {
        job.cancel()
    }
}

/** Polls a suspend read (run on the test thread) until [done] holds. */
internal fun <T> awaitRead(read: suspend () -> T, done: (T) -> Boolean): T {
    var last: T
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        last = kotlinx.coroutines.runBlocking { read() }
        if (done(last)) return last
        Thread.sleep(10)
    }
    last = kotlinx.coroutines.runBlocking { read() }
    fail("timed out, last value: $last")
    throw IllegalStateException()
}
