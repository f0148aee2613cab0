/*
 * One law article row: its text and its place in a law, plus per-user state (favorite flag, note,
 * tags, last-view time) that LawDao updates in place.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0L counts as unset, so Room assigns a new key on insert.
 */
@Entity(tableName = "law_articles")
data class LawArticle(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val lawTitle: String,
    val category: String,
    val chapter: String = "",
    val section: String = "",
    val articleNumber: String,
    val articleNumberInt: Int = 0, // 计算排序用：例如 21
    val title: String = "",
    val content: String,
    val note: String = "",
    val isFavorite: Boolean = false,
    val userNote: String = "",
    val tags: String = "",
    val lastViewedAt: Long = 0L // time of last view, used to order recently accessed articles
)
