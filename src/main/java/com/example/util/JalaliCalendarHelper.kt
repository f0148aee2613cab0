/*
 * Converts dates between the Gregorian and Jalali calendars, reports Jalali leap years and month
 * lengths, gives Persian names for months and weekdays, and flags holidays. Each conversion builds
 * a fresh ICU calendar with the persian keyword and moves an instant to or from a
 * java.util.Calendar through timeInMillis, so results follow the default time zone. Months are
 * 1-based at this object's boundary and shifted to the 0-based calendar fields inside. Holiday
 * lookup combines one set that applies to every year with sets kept only for Jalali years 1403 to
 * 1406.
 */
package com.example.util

import java.util.Calendar

object JalaliCalendarHelper {

    data class JalaliDate(
        val year: Int,
        val month: Int,
        val day: Int
    ) {
        /**
         * Renders day, month name, year; for example JalaliDate(1404, 1, 12) gives "12 فروردین
         * 1404", and a month outside 1..12 leaves an empty name.
         */
        override fun toString(): String {
            val mn = getMonthName(month)
            return "$day $mn $year"
        }
    }

    /**
     * Any value other than 1..12 returns an empty string rather than throwing.
     */
    fun getMonthName(month: Int): String {
        return when (month) {
            1 -> "فروردین"
            2 -> "اردیبهشت"
            3 -> "خرداد"
            4 -> "تیر"
            5 -> "مرداد"
            6 -> "شهریور"
            7 -> "مهر"
            8 -> "آبان"
            9 -> "آذر"
            10 -> "دی"
            11 -> "بهمن"
            12 -> "اسفند"
            else -> ""
        }
    }

    /**
     * Expects java.util.Calendar DAY_OF_WEEK values, not a 0-based index; anything else returns an
     * empty string.
     */
    fun getDayOfWeekName(dayOfWeek: Int): String {
        // java.util.Calendar day constants: SUNDAY = 1 … SATURDAY = 7
        return when (dayOfWeek) {
            Calendar.SATURDAY -> "شنبه"
            Calendar.SUNDAY -> "یک‌شنبه"
            Calendar.MONDAY -> "دوشنبه"
            Calendar.TUESDAY -> "سه‌شنبه"
            Calendar.WEDNESDAY -> "چهارشنبه"
            Calendar.THURSDAY -> "پنج‌شنبه"
            Calendar.FRIDAY -> "جمعه"
            else -> ""
        }
    }

    fun gregorianToJalali(gy: Int, gm: Int, gd: Int): JalaliDate {
        // getInstance starts at the current moment and set(y, m, d) keeps that clock time, so the
        // converted instant carries it; the lenient calendar also rolls an out-of-range day
        // forward.
        val gregorianCal = Calendar.getInstance()
        gregorianCal.set(gy, gm - 1, gd)

        val locale = android.icu.util.ULocale("fa_IR@calendar=persian")
        val persianCal = android.icu.util.Calendar.getInstance(locale)
        persianCal.timeInMillis = gregorianCal.timeInMillis

        val jYear = persianCal.get(android.icu.util.Calendar.YEAR)
        // ICU months are 0-based, so +1 restores the 1-based month that JalaliDate holds.
        val jMonth = persianCal.get(android.icu.util.Calendar.MONTH) + 1
        val jDay = persianCal.get(android.icu.util.Calendar.DAY_OF_MONTH)

        return JalaliDate(jYear, jMonth, jDay)
    }

    fun isJalaliLeap(year: Int): Boolean {
        val locale = android.icu.util.ULocale("fa_IR@calendar=persian")
        val cal = android.icu.util.Calendar.getInstance(locale)
        cal.set(android.icu.util.Calendar.YEAR, year)
        // Index 11 is the twelfth month; a year counts as leap exactly when that month has 30 days
        // instead of 29.
        cal.set(android.icu.util.Calendar.MONTH, 11) // اسفند
        // avoid rolling into the next month when today's day exceeds the month length
        cal.set(android.icu.util.Calendar.DAY_OF_MONTH, 1)
        return cal.getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH) == 30
    }

    fun jalaliToGregorian(jy: Int, jm: Int, jd: Int): java.util.Calendar {
        val locale = android.icu.util.ULocale("fa_IR@calendar=persian")
        val persianCal = android.icu.util.Calendar.getInstance(locale)
        // clear() zeroes the time fields, so the result falls at local midnight rather than at the
        // current clock time.
        persianCal.clear()
        persianCal.set(android.icu.util.Calendar.YEAR, jy)
        persianCal.set(android.icu.util.Calendar.MONTH, jm - 1)
        persianCal.set(android.icu.util.Calendar.DAY_OF_MONTH, jd)

        val gregorianCal = java.util.Calendar.getInstance()
        gregorianCal.timeInMillis = persianCal.timeInMillis
        return gregorianCal
    }

    fun getJalaliMonthDays(year: Int, month: Int): Int {
        val locale = android.icu.util.ULocale("fa_IR@calendar=persian")
        val cal = android.icu.util.Calendar.getInstance(locale)
        cal.set(android.icu.util.Calendar.YEAR, year)
        // Shifts the 1-based month to ICU's 0-based field, so month 1 reads index 0.
        cal.set(android.icu.util.Calendar.MONTH, month - 1)
        // avoid rolling into the next month when today's day exceeds the month length
        cal.set(android.icu.util.Calendar.DAY_OF_MONTH, 1)
        return cal.getActualMaximum(android.icu.util.Calendar.DAY_OF_MONTH)
    }

    // فهرست تعطیلات رسمی
    private val fixedSolarHolidays = setOf(
        Pair(1, 1),
        Pair(1, 2),
        Pair(1, 3),
        Pair(1, 4),
        Pair(1, 12),
        Pair(1, 13),
        Pair(3, 14),
        Pair(3, 15),
        Pair(11, 22),
        Pair(12, 29)
    )

    /**
     * Each pair is (month, day); this set is consulted only when isHoliday receives exactly this
     * year.
     */
    private val holidays1403 = setOf(
        Pair(1, 13), Pair(1, 22), Pair(1, 23), Pair(2, 15), Pair(3, 28),
        Pair(4, 5), Pair(4, 25), Pair(4, 26), Pair(6, 4), Pair(6, 12),
        Pair(6, 14), Pair(6, 22), Pair(6, 31), Pair(9, 15), Pair(10, 25),
        Pair(11, 9), Pair(11, 26), Pair(12, 30)
    )

    private val holidays1404 = setOf(
        Pair(1, 11), Pair(1, 12), Pair(2, 4), Pair(3, 17), Pair(3, 25),
        Pair(4, 14), Pair(4, 15), Pair(5, 24), Pair(6, 2), Pair(6, 4),
        Pair(6, 11), Pair(6, 20), Pair(9, 4), Pair(10, 14), Pair(10, 28),
        Pair(11, 15), Pair(12, 19), Pair(12, 28), Pair(12, 29)
    )

    private val holidays1405 = setOf(
        Pair(1, 25), Pair(3, 6),  Pair(4, 3),  Pair(4, 4),  Pair(5, 13),
        Pair(5, 21), Pair(5, 23), Pair(5, 30), Pair(6, 8),  Pair(10, 2),
        Pair(10, 16), Pair(11, 4), Pair(12, 9), Pair(12, 19), Pair(12, 20)
    )

    private val holidays1406 = setOf(
        Pair(1, 1),   Pair(1, 2),   Pair(1, 3),   Pair(1, 4),   Pair(1, 12),
        Pair(1, 13),  Pair(1, 14),  Pair(2, 27),  Pair(3, 4),   Pair(3, 14),
        Pair(3, 15),  Pair(3, 25),  Pair(3, 26),  Pair(5, 3),   Pair(5, 11),
        Pair(5, 12),  Pair(5, 20),  Pair(8, 12),  Pair(9, 21),  Pair(10, 5),
        Pair(10, 23), Pair(11, 22), Pair(11, 29), Pair(12, 8),  Pair(12, 9),
        Pair(12, 29)
    )

    /**
     * Fixed holidays are checked first for any year, so (1404, 1, 12) returns true before the year
     * set is read; years outside 1403 to 1406 match only the fixed set.
     */
    fun isHoliday(year: Int, month: Int, day: Int): Boolean {
        val current = Pair(month, day)
        if (fixedSolarHolidays.contains(current)) return true
        
        when (year) {
            1403 -> if (holidays1403.contains(current)) return true
            1404 -> if (holidays1404.contains(current)) return true
            1405 -> if (holidays1405.contains(current)) return true
            1406 -> if (holidays1406.contains(current)) return true
        }
        return false
    }
}
