/*
 * Callback that puts a chat message's text on the Compose clipboard, then shows a short
 * confirmation toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.example.data.GroqClient

class CopyMessageAction(
    private val clipboardManager: ClipboardManager,
    private val message: GroqClient.ChatMessage,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The text is wrapped in an AnnotatedString because Compose's ClipboardManager.setText
        // takes that type.
        clipboardManager.setText(AnnotatedString(message.text))
        Toast.makeText(context, "متن پیام کپی شد", Toast.LENGTH_SHORT).show()
    }
}
