/*
 * Turns a per-message key function into one taking a list index, reading items on each call.
 */
package com.example.ui.screens

import com.example.data.GroqClient

internal class ItemKeyAt(
    private val key: Function1<GroqClient.ChatMessage, Any>,
    private val items: List<GroqClient.ChatMessage>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
