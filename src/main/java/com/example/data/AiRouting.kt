package com.example.data

import android.content.Context
import java.io.IOException

/**
 * Task classifiers and route settings of the chat. There is no remote-config service: the "remote" values are
 * local settings in app_prefs, with the given defaults.
 */
private fun String.hasAny(words: List<String>): Boolean = words.any { contains(it, ignoreCase = true) }

fun isInternetDependentQuery(prompt: String, images: List<String>?): Boolean {
    // A picture-only question needs no online search.
    if (prompt.isBlank() && !images.isNullOrEmpty()) return false
    return prompt.hasAny(listOf("امروز", "اخبار", "خبر ", "جدیدترین", "آخرین", "قیمت", "نرخ", "جستجو کن", "سرچ",
        "today", "news", "latest", "search", "price"))
}

fun isCreativeWritingTask(prompt: String): Boolean = prompt.hasAny(listOf("بنویس", "تنظیم کن", "پیش‌نویس", "پیش نویس",
    "دادخواست", "شکواییه", "لایحه", "اظهارنامه", "متن قرارداد", "write", "draft"))

fun isCodingTask(prompt: String): Boolean = prompt.hasAny(listOf("```", "کدنویسی", "برنامه‌نویسی", "برنامه نویسی",
    "کد ", "kotlin", "python", "java", "sql", "code"))

fun isGenerateImageIntent(prompt: String): Boolean = prompt.hasAny(listOf("تصویر بساز", "عکس بساز", "تصویر بکش",
    "نقاشی کن", "طراحی کن", "generate image", "draw "))

fun isValidModelReply(reply: String?): Boolean = !reply.isNullOrBlank() && !GeminiClient.isErrorPlaceholderMessage(reply)

/** Adds to the system prompt what the chosen route and the task call for. */
fun StringBuilder.appendRouteQualityInstruction(route: AiRoute, hasImage: Boolean, isInternetSearchTask: Boolean) {
    append("\n\n")
    if (route == AiRoute.GROQ) append("پاسخ را کامل، در یک نوبت و بدون نوشتن مراحل فکر کردن ارائه دهید.\n")
    if (hasImage) append("ابتدا متن و جزئیات تصویر پیوست را دقیق بخوانید و پاسخ را بر آن استوار کنید.\n")
    if (isInternetSearchTask) append("اگر به اطلاعات روز دسترسی ندارید، این را صریحاً بگویید و تاریخ دانسته‌های خود را ذکر کنید.\n")
}

private fun appPrefs() = runCatching {
    SupabaseClient.appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
}.getOrNull()

fun markRouteSuccess(context: Context, route: AiRoute) {
    context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
        .putString("last_ai_route", route.name).putLong("last_ai_route_at", System.currentTimeMillis()).apply()
}

fun remoteKillSwitch(key: String, default: Boolean): Boolean = appPrefs()?.getBoolean(key, default) ?: default

fun remoteScalar(key: String, default: String): String = appPrefs()?.getString(key, default) ?: default

/** Keys written as a JSON array, or separated by commas, semicolons or white space. */
fun parseGeminiKeysFromRemote(raw: String): List<String> =
    raw.split(Regex("[\\s,;\\[\\]\"]+")).filter { it.isNotBlank() }.distinct()

/** Errors of the kind a filtered or region-blocked connection gives: 403, region refusals, timeouts, TLS or DNS failures. */
fun isVpnLikeError(throwable: Throwable): Boolean {
    var t: Throwable? = throwable
    while (t != null) {
        val msg = t.message.orEmpty().lowercase()
        if (t is IOException || t is kotlinx.coroutines.TimeoutCancellationException) return true
        if (listOf("403", "forbidden", "location", "region", "not supported", "unavailable", "timeout", "timed out")
                .any { it in msg }) return true
        t = t.cause
    }
    return false
}
