/*
 * Application entry point that stores itself as a singleton and gives SupabaseClient the
 * application context. On an IO coroutine it then runs subscription setup, followed by enqueuing
 * the periodic reminder sync. The Room database opens lazily on first access.
 */
package com.example

import android.app.Application
import androidx.work.Configuration
import com.example.data.AppDatabase
import com.example.data.SubscriptionManager
import com.example.data.SupabaseClient
import com.example.util.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VakilinoApp : Application(), Configuration.Provider {

    val database: AppDatabase by lazy { AppDatabase.getDatabase(this) }

    /** WorkManager starts on first use with this configuration (no startup provider is merged in). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
        SupabaseClient.appContext = applicationContext

        // The two calls run in order, so if initAsync throws, the reminder sync is never enqueued.
        appScope.launch {
            SubscriptionManager.initAsync(this@VakilinoApp)
            NotificationHelper.enqueuePeriodicReminderSync(this@VakilinoApp)
        }
    }

    companion object {
        private lateinit var instance: VakilinoApp
        fun getInstance(): VakilinoApp = instance
    }
}
