/*
 * Checks JalaliCalendarHelper's conversions in both directions around a Persian new year, and
 * checks its leap-year and month-length rules. Year 1403 is leap and 1402 is not, so Esfand, month
 * 12, has 30 and 29 days respectively.
 */
package com.example.util

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalaliCalendarHelperTest {

    @Test
    fun convertsAcrossTheNewYearAndALeapEsfand() {
        val h = JalaliCalendarHelper
        // Because 1402 is not leap, 19 March 2024 is 29 Esfand, its last day, and the next day is
        // 1 Farvardin 1403.
        assertEquals(JalaliCalendarHelper.JalaliDate(1402, 12, 29), h.gregorianToJalali(2024, 3, 19))
        assertEquals(JalaliCalendarHelper.JalaliDate(1403, 1, 1), h.gregorianToJalali(2024, 3, 20))
        assertEquals(JalaliCalendarHelper.JalaliDate(1403, 12, 30), h.gregorianToJalali(2025, 3, 20))

        assertTrue(h.isJalaliLeap(1403))
        assertFalse(h.isJalaliLeap(1402))
        assertEquals(30, h.getJalaliMonthDays(1403, 12))
        assertEquals(29, h.getJalaliMonthDays(1402, 12))
        assertEquals(31, h.getJalaliMonthDays(1403, 1))

        val g = h.jalaliToGregorian(1404, 1, 1)
        // Calendar months are zero-based, so the month is compared with Calendar.MARCH and not
        // with 3; the hour check shows the result is set to midnight.
        assertEquals(listOf(2025, Calendar.MARCH, 21), listOf(g.get(Calendar.YEAR), g.get(Calendar.MONTH), g.get(Calendar.DAY_OF_MONTH)))
        assertEquals(0, g.get(Calendar.HOUR_OF_DAY))
    }
}
