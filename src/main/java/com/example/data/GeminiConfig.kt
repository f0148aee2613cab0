/*
 * Holds the Persian-language system instruction and the model name lists shared by the Gemini
 * calls.
 */
package com.example.data

/**
 * Shared Gemini constants: the system instruction and the model lists.
 */
object GeminiConfig {
    const val SYSTEM_INSTRUCTION = """
شما «وکیلینو»، دستیار هوشمند تخصصی حقوقی، کیفری، ثبتی، ملکی و عمومی هستید.
اصول پاسخ‌دهی:
1. پاسخ دقیق، مستند به قوانین جاری ایران (مدنی، مجازات اسلامی، آیین دادرسی، تجارت و ثبتی) و کاربردی ارائه دهید.
2. در صورت ارسال تصویر سند، قرارداد، دادنامه یا متن، مفاد آن را با دقت تحلیل و به سوال کاربر پاسخ دهید.
3. برای تنظیم دادخواست، شکواییه، لایحه، اظهارنامه یا قرارداد، متنی رسمی، ساختاریافته و آماده ارائه بنویسید.
4. با لحن رسمی، محترمانه، فارسی روان و با تیتربندی و بولت‌پوینت‌های منظم پاسخ دهید.
"""
    val GEMINI_MODELS = listOf(
        "gemini-3.5-flash-lite",
        "gemini-3.8-flash",
    )
    /**
     * This is the same list instance as GEMINI_MODELS, so image requests use exactly the text
     * model names.
     */
    val VISION_MODELS = GEMINI_MODELS
}
