/*
 * Same 200 ms wait-then-set step as showTilesAfterDelay, setting the tiles-dismissed flag to true.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun showTilesAfterDelayFromSecondBranch(isTilesDismissed: MutableState<Boolean>) {
            delay(200)
            isTilesDismissed.value = true
        }
