package com.example

import android.app.Application
import com.example.data.SubscriptionManager
import com.example.util.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VakilinoApp : Application() {

    /**
     * SupervisorJob keeps one failed startup task from cancelling the scope, so later launches
     * still run.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // getInstance() throws until this assignment runs.
        instance = this

        // Reminder sync is enqueued only after subscription init returns, since both run in one
        // coroutine.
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
