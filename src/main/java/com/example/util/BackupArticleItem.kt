/*
 * Holds an article's four text fields, each defaulting to an empty string.
 */
package com.example.util

data class BackupArticleItem(
    val title: String = "",
    val content: String = "",
    val author: String = "",
    val date: String = ""
)
