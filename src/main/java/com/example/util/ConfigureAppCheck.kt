package com.example.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

/**
 * Installs Firebase App Check (Play Integrity) on the default Firebase app. Called for the launch
 * intent and again for each new intent; a failure only logs, the UI does not wait for it.
 */
fun configureAppCheck(context: Context, intent: Intent?) {
    try {
        val app = FirebaseApp.initializeApp(context) ?: return
        FirebaseAppCheck.getInstance(app)
            .installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance())
    } catch (e: Exception) {
        Log.w("AppCheck", "App Check setup failed for ${intent?.action}", e)
    }
}
