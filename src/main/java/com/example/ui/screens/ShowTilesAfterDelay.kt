/*
 * Sets the tiles-dismissed flag after a 200 ms wait; cancelling during the wait leaves it
 * unchanged.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun showTilesAfterDelay(
                    isTilesDismissed: MutableState<Boolean>
                ) {
                    delay(200)
                    isTilesDismissed.value = true
                }
