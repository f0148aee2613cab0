/*
 * Callback that copies a chat response's text to the Compose clipboard and confirms with a short
 * toast; it behaves like the message-copy action except for the toast wording.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.example.data.GroqClient

class CopyResponseAction(
                                                    private val clipboardManager: ClipboardManager,
                                                    private val msg: GroqClient.ChatMessage,
                                                    private val context: Context
                                                ) : () -> Unit {
            override fun invoke() {
                clipboardManager.setText(AnnotatedString(msg.text))
                // The toast is built only after setText returns, so if setting the clipboard
                // throws, no confirmation appears.
                Toast.makeText(context, "متن پاسخ کپی شد", Toast.LENGTH_SHORT).show()
            }
        }
