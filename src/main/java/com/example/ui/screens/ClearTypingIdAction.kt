/*
 * Callback object that ends the typing state for one captured chat message by clearing a shared
 * id.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.GroqClient

class ClearTypingIdAction(
                                                private val msg: GroqClient.ChatMessage,
                                                private val typingMessageId: MutableState<Long?>
                                            ) : () -> Unit {
            override fun invoke() {
                // Comparing first means finishing an older message cannot clear the id while a
                // newer message is typing.
                if (typingMessageId.value == msg.id) {
                    typingMessageId.value = null
                }
            }
        }
