/*
 * Provides Jalali date helpers that hand leap-year, month-length, name and calendar conversion
 * work to JalaliCalendarHelper. Day arithmetic and weekday lookup convert to a Gregorian Calendar,
 * compute there, then convert back. Dates pass as plain year/month/day Ints or as JalaliDate, and
 * nothing is kept between calls.
 */
package com.example.util

import java.util.Calendar

/**
 * Replicates a subset of date-fns-jalali features.
 */
object DateFnsJalali {

    data class JalaliDate(val year: Int, val month: Int, val day: Int) {
        override fun toString(): String {
            // Month and day are zero-padded to two digits, so 1402, 7, 3 gives "1402/07/03", the
            // same shape that parse reads back.
            return "$year/${month.toString().padStart(2, '0')}/${day.toString().padStart(2, '0')}"
        }
    }

    fun isLeapYear(year: Int): Boolean {
        return JalaliCalendarHelper.isJalaliLeap(year)
    }

    fun getDaysInMonth(year: Int, month: Int): Int {
        return JalaliCalendarHelper.getJalaliMonthDays(year, month)
    }

    /**
     * Formats a given Jalali date with a small subset of date-fns formatting tokens.
     */
    fun format(year: Int, month: Int, day: Int, pattern: String): String {
        // Each pattern is matched as a whole string, not split into tokens, and any pattern not
        // listed falls back to yyyy/MM/dd output.
        return when (pattern) {
            "yyyy/MM/dd" -> "$year/${month.toString().padStart(2, '0')}/${day.toString().padStart(2, '0')}"
            "yyyy/M/d" -> "$year/$month/$day"
            "d MMMM yyyy" -> "$day ${JalaliCalendarHelper.getMonthName(month)} $year"
            "dd MMMM yyyy" -> "${day.toString().padStart(2, '0')} ${JalaliCalendarHelper.getMonthName(month)} $year"
            "MMMM yyyy" -> "${JalaliCalendarHelper.getMonthName(month)} $year"
            "eeee" -> {
                // The weekday comes from the Gregorian date's Calendar.DAY_OF_WEEK (Sunday is 1),
                // which getDayOfWeekName turns into a name.
                val georg = JalaliCalendarHelper.jalaliToGregorian(year, month, day)
                val dayOfWeek = georg.get(Calendar.DAY_OF_WEEK)
                JalaliCalendarHelper.getDayOfWeekName(dayOfWeek)
            }
            else -> "$year/${month.toString().padStart(2, '0')}/${day.toString().padStart(2, '0')}"
        }
    }

    /**
     * Adds days to a Jalali date.
     */
    fun addDays(year: Int, month: Int, day: Int, days: Int): JalaliDate {
        val greg = JalaliCalendarHelper.jalaliToGregorian(year, month, day)
        // Calendar.add carries across month and year boundaries, so negative counts and counts
        // past the month end both work.
        greg.add(Calendar.DAY_OF_YEAR, days)

        // Calendar.MONTH is zero-based, so 1 is added before converting back to Jalali.
        val resultJ = JalaliCalendarHelper.gregorianToJalali(
            greg.get(Calendar.YEAR),
            greg.get(Calendar.MONTH) + 1,
            greg.get(Calendar.DAY_OF_MONTH)
        )
        return JalaliDate(resultJ.year, resultJ.month, resultJ.day)
    }

    /**
     * Subtracts days from a Jalali date.
     */
    fun subDays(year: Int, month: Int, day: Int, days: Int): JalaliDate {
        return addDays(year, month, day, -days)
    }

    /**
     * Gets start date of the Jalali month.
     */
    fun startOfMonth(year: Int, month: Int): JalaliDate {
        return JalaliDate(year, month, 1)
    }

    /**
     * Gets end date of the Jalali month.
     */
    fun endOfMonth(year: Int, month: Int): JalaliDate {
        // The last day depends on getDaysInMonth, so it changes with the month and the year.
        val daysInM = getDaysInMonth(year, month)
        return JalaliDate(year, month, daysInM)
    }

    /**
     * Parses a Jalali string formatted as "yyyy/MM/dd".
     */
    fun parse(dateString: String): JalaliDate? {
        // Returns null unless there are exactly three slash-separated parts that are all integers.
        // Values are not range-checked, so "1402/13/40" still parses.
        return try {
            val parts = dateString.split("/")
            if (parts.size == 3) {
                JalaliDate(parts[0].trim().toInt(), parts[1].trim().toInt(), parts[2].trim().toInt())
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
