/*
 * Flat law-article record in which every property has a default, which allows a no-argument
 * constructor; absent fields read as empty, zero or false.
 */
package com.example.util

data class BackupLawArticleItem(
    val lawTitle: String = "",
    val category: String = "",
    val articleNumber: String = "",
    val articleNumberInt: Int = 0,
    val title: String = "",
    val content: String = "",
    val note: String = "",
    val isFavorite: Boolean = false,
    val userNote: String = "",
    val tags: String = "",
    val isCustomAdded: Boolean = false
)
