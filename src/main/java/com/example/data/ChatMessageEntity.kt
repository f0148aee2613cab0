/*
 * Room entity for one row of table chat_messages; an id of 0 lets Room generate the key on insert.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_messages")
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val sessionId: Long,
    val role: String,
    val text: String,
    val imageUri: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
