/*
 * Maps free-form plan labels to one of five plan kinds, each carrying a raw key, a display title
 * and a default length in months. fromRawValue normalises the input, tries exact aliases, then
 * falls back to substring keywords, and yields UNKNOWN, whose length is 0, when nothing matches.
 */
package com.example.data

enum class SubscriptionPlanType(val rawValue: String, val titleFa: String, val defaultDurationMonths: Int) {
    MONTHLY("monthly", "یک ماهه", 1),
    QUARTERLY("quarterly", "سه ماهه", 3),
    SEMIANNUAL("semiannual", "شش ماهه", 6),
    ANNUAL("annual", "یک ساله", 12),
    UNKNOWN("unknown", "نامشخص", 0);

    companion object {
        /**
         * Null yields UNKNOWN; other input is trimmed and lowercased first, so " Monthly " matches
         * the exact alias "monthly".
         */
        fun fromRawValue(value: String?): SubscriptionPlanType {
            if (value == null) return UNKNOWN
            val normalized = value.trim().lowercase()
            return when (normalized) {
                "monthly", "plan-monthly", "1-month", "1month", "1_month", "یک ماهه", "ماهانه", "1", "1m" -> MONTHLY
                "quarterly", "plan-quarterly", "3-month", "3month", "3_month", "سه ماهه", "3", "3m" -> QUARTERLY
                "semiannual", "plan-semiannual", "6-month", "6month", "6_month", "شش ماهه", "6", "6m" -> SEMIANNUAL
                "annual", "plan-annual", "12-month", "12month", "12_month", "یک ساله", "سالانه", "سالیانه", "yearly", "12", "12m", "year" -> ANNUAL
                else -> {
                    // Unrecognised labels are matched by keywords, longest durations first
                    if (normalized.contains("12") || normalized.contains("year") || normalized.contains("annual") || normalized.contains("سال")) {
                        ANNUAL
                    } else if (normalized.contains("6") || normalized.contains("semi") || normalized.contains("شش")) {
                        SEMIANNUAL
                    } else if (normalized.contains("3") || normalized.contains("quarter") || normalized.contains("سه")) {
                        QUARTERLY
                    } else if (normalized.contains("1") || normalized.contains("month") || normalized.contains("ماه")) {
                        // Order matters: "12m" also contains "1" yet resolves to ANNUAL because
                        // that check runs first, while "24-month" contains none of 12, 6, 3 or 1
                        // and reaches MONTHLY through "month".
                        MONTHLY
                    } else {
                        entries.find { it.rawValue.equals(normalized, ignoreCase = true) } ?: UNKNOWN
                    }
                }
            }
        }
    }
}
