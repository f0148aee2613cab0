/*
 * Lists the legal search match modes, each carrying a Persian title and description for presenting
 * the choice.
 */
package com.example.util

enum class LegalSearchMatchMode(val title: String, val description: String) {
    ALL_KEYWORDS("همه واژه‌ها", "شامل تمامی کلمات کلیدی وارد شده"),
    ANY_KEYWORD("هر یک از واژه‌ها", "شامل حداقل یکی از کلمات کلیدی"),
    EXACT_PHRASE("عبارت دقیق", "تطابق دقیق عبارت به همان ترتیب"),
    ARTICLE_NUMBER("شماره ماده", "جستجوی تخصصی بر اساس شماره ماده قانونی")
}
