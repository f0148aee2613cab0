/*
 * Runs law seeding once in a LaunchedEffect keyed on Unit, logging failures and passing
 * cancellation through.
 */
package com.example.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.example.data.InitialLegalLaws
import com.example.data.LawDao
import java.util.concurrent.CancellationException

@Composable
internal fun rememberSeedLaws(
    context: Context,
    lawDao: LawDao
): Unit = LaunchedEffect(Unit) {
    try {
        InitialLegalLaws.prepopulateLaws(context, lawDao)
    } catch (ce: CancellationException) {
        // Rethrowing keeps coroutine cancellation working, because the Exception catch below would
        // otherwise swallow it.
        throw ce
    } catch (e: Exception) {
        Log.e("LibraryScreen", "Error seeding laws", e)
    }
}
