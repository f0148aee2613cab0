/*
 * Launches a one-time composition effect that prepopulates the database when needed, logging
 * ordinary failures while letting cancellation propagate.
 */
package com.example.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.example.data.AppDatabase
import java.util.concurrent.CancellationException

@Composable
internal fun rememberSeedBooks(
    context: Context,
    database: AppDatabase
): Unit = LaunchedEffect(Unit) {
    try {
        AppDatabase.prepopulateIfNeeded(context, database)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        Log.e("LibraryScreen", "Error seeding books", e)
    }
}
