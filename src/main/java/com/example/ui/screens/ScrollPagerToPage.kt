/*
 * Animates the pager to the given page and suspends until it stops, so it must be called from a
 * coroutine.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerState

suspend fun scrollPagerToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
