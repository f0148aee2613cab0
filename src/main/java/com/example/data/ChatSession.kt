package com.example.data

/**
 * Defaults: id 0; createdAt is construction time in epoch milliseconds.
 */
data class ChatSession(
    val id: Long = 0,
    val title: String,
    val createdAt: Long = System.currentTimeMillis()
)
