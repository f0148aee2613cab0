/*
 * Room entity for the books table; leaving id at 0 lets Room generate the key when the book is
 * inserted.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "books")
data class Book(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val category: String,
    val description: String,
    val isFavorite: Boolean = false,
    val filePath: String? = null,
    val isAsset: Boolean = false,
    val coverImagePath: String? = null
)
