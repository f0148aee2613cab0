package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** App-level settings of the chat: connectivity and the assistant's persona. */
object BridalAppConfig {
    @Suppress("DEPRECATION")
    fun isAnyConnectionAvailable(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true ||
            cm.activeNetworkInfo?.isConnected == true
    }

    /** The persona of GeminiConfig plus the user's own personalization, if any. */
    fun bridalPersonaSystemPrompt(): String {
        val extra = runCatching { UserProfileManager(SupabaseClient.appContext).getSystemPromptExtra() }.getOrDefault("")
        return GeminiConfig.SYSTEM_INSTRUCTION.trim() + extra
    }
}
