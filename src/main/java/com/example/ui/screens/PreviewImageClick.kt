/*
 * Image-click callback that writes the clicked URI string into the shared preview state,
 * overwriting any URI stored there before.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class PreviewImageClick(private val previewChatImageUri: MutableState<String?>) : (String) -> Unit {
                                        override fun invoke(clickedUri: String) {
                                            previewChatImageUri.value = clickedUri
                                        }
                                    }
