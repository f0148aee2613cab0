/*
 * Holds one page's number and text; pageNumber defaults to zero.
 */
package com.example.util

data class BackupBookPageItem(
    val pageNumber: Int = 0,
    val content: String = ""
)
