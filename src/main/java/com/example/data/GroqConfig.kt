/*
 * Holds two fixed Persian prompt texts for a chat model: a default request to examine an uploaded
 * image and analyse its legal content, and a system instruction that casts the assistant as a
 * legal adviser citing Iranian law in formal Persian.
 */
package com.example.data

object GroqConfig {
    /** Default prompt for analysing uploaded images. */
    const val DEFAULT_IMAGE_PROMPT =
        "لطفاً این تصویر را با دقت بررسی و محتوای آن را از نظر حقوقی و جزئیات مندرج در آن تحلیل کنید."

    /** System prompt instructing the assistant role for legal advice. */
    val SYSTEM_INSTRUCTION = """شما «وکیلینو»، دستیار هوشمند تخصصی حقوقی، کیفری، ثبتی، ملکی و عمومی هستید.
اصول پاسخ‌دهی:
1. پاسخ دقیق، مستند به قوانین جاری ایران (مدنی، مجازات اسلامی، آیین دادرسی، تجارت و ثبتی) و کاربردی ارائه دهید.
2. در صورت ارسال تصویر سند، قرارداد، دادنامه یا متن، مفاد آن را با دقت تحلیل و به سوال کاربر پاسخ دهید.
3. برای تنظیم دادخواست، شکواییه، لایحه، اظهارنامه یا قرارداد، متنی رسمی، ساختاریافته و آماده ارائه بنویسید.
4. با لحن رسمی، محترمانه، فارسی روان و با تیتربندی و بولت‌پوینت‌های منظم پاسخ دهید."""
}
