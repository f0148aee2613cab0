package com.example.data

/**
 * Defaults: id 0; createdAt is construction time in epoch milliseconds.
 */
data class ChatMessageEntity(
    val id: Long = 0,
    val sessionId: Long,
    val role: String,
    val text: String,
    val imageUri: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
