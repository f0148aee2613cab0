/*
 * Reports whether the device has a usable network.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    /** True when the active network reports internet capability or is connected. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network)
        // Either test suffices, the capability check or the older NetworkInfo connected flag; with
        // no active network both are skipped and the answer is false.
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true || cm.activeNetworkInfo?.isConnected == true
    }
}
