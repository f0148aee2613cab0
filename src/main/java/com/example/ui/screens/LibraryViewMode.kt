/*
 * Lists the three library view modes; each constant carries the display title and the Material
 * icon shown for it, with the book icon auto-mirrored for right-to-left layouts.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.ui.graphics.vector.ImageVector

enum class LibraryViewMode(val title: String, val icon: ImageVector) {
    ROOM_LAWS("بانک قوانین", Icons.AutoMirrored.Filled.MenuBook),
    PDF_BOOKS("کتب و اسناد", Icons.Default.PictureAsPdf),
    NOTES("نشان‌شده‌ها و یادداشت", Icons.Default.BookmarkBorder)
}
