/*
 * Sets up the app's entry activity. For the launch intent and for each later intent, an intent
 * carrying a data URI goes to PaymentDeepLinkManager, and any failure there is logged.
 * configureAppCheck then runs on an IO coroutine with that same intent. Only onCreate sets the
 * themed Compose content.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.util.PaymentDeepLinkManager
import com.example.util.configureAppCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The safe call below covers the case where no intent is available.
        val intent = getIntent()

        // Payment deep link handling shouldn't crash the activity.
        if (intent?.data != null) {
            try {
                PaymentDeepLinkManager.handleIntent(intent)
            } catch (e: Throwable) {
                Log.w("MainActivity", "Failed to handle startup deep link intent", e)
            }
        }

        // Configure App Check off the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // launch returns at once, so setContent runs without waiting for App Check setup.
            configureAppCheck(applicationContext, intent)
        }

        setContent(content = ComposableSingletonsMainActivity.lambda_app_theme)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this intent instead of
        // the launch one.
        setIntent(intent)

        if (intent.data != null) {
            try {
                PaymentDeepLinkManager.handleIntent(intent)
            } catch (e: Throwable) {
                Log.w("MainActivity", "Failed to handle new deep link intent", e)
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            // Receives the new intent, not the one that started the activity.
            configureAppCheck(applicationContext, intent)
        }
    }
}
