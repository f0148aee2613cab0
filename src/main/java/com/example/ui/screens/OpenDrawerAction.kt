/*
 * Suspends while the given Material 3 drawer animates to its open state.
 */
package com.example.ui.screens

import androidx.compose.material3.DrawerState

suspend fun openDrawerAction(drawerState: DrawerState) {
                                                drawerState.open()
                                            }
