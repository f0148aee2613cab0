/*
 * Filter choices for a book list, each carrying a Persian display title.
 */
package com.example.util

enum class BookSourceFilter(val title: String) {
    ALL("همه کتاب‌ها"),
    BUILT_IN("کتب رسمی نرم‌افزار"),
    USER_ADDED("کتاب‌های اضافه‌شده توسط وکیل"),
    FREQUENT_OFFLINE("پرکاربرد (کش آفلاین)")
}
