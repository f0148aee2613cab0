/*
 * Lists the features limited by a free-use allowance. Each entry carries a string key, a display
 * title, a maximum number of free uses and a unit label for counting those uses.
 */
package com.example.data

enum class RestrictedFeature(val key: String, val titleFa: String, val maxFreeUses: Int, val unitFa: String) {
    /**
     * AI_ASSISTANT is the only entry with a limit of 0, so it gets no free uses; every other entry
     * allows 2.
     */
    AI_ASSISTANT("ai_assistant", "دستیار هوش مصنوعی وکیلینو", 0, "استفاده"),
    CALENDAR_EVENTS("calendar_events", "تقویم و قرار ملاقات‌ها", 2, "رویداد"),
    LIBRARY_BOOKS("library_books", "کتابخانه کتب و اسناد حقوقی", 2, "کتاب"),
    LIBRARY_LAWS("library_laws", "مدیریت و افزودن مواد قانونی", 2, "مورد"),
    LIBRARY_NOTES("library_notes", "یادداشت‌ها و نشان‌شده‌های قوانین", 2, "مورد"),
    QAVANIN_PORTAL("qavanin_portal", "سامانه ملی قوانین و مقررات", 2, "بار استفاده"),
    CASES_MANAGEMENT("cases_management", "ثبت و مدیریت پرونده‌ها", 2, "پرونده"),
    CASE_ATTACHMENTS("case_attachments", "پیوست‌ها، رویدادها و ضبط صدای پرونده", 2, "مورد"),
    DOCUMENT_SCANNER("document_scanner", "اسکنر هوشمند اسناد", 2, "اسکن"),
    ADLIRAN_PORTAL("adliran_portal", "درگاه قضایی عدل ایران", 2, "بار استفاده")
}
