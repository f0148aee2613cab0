/*
 * Room entity for one numbered page of text, linked to its book by bookId.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "book_pages")
data class BookPage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val bookId: Long,
    val pageNumber: Int,
    val content: String
)
