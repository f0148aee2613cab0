/*
 * Holds stateless composable lambdas as top-level values that supply the calendar UI's icons and
 * labels: month and year navigation chevrons, a today icon, confirm and cancel button texts, and a
 * centered title. Each lambda is built once and reused on every recomposition. All of them tint
 * their content with GoldAccent except the cancel label, which uses a dimmed theme color.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.GoldAccent

/**
 * The previous arrow uses the right-pointing chevron and the next arrow the left-pointing one, so
 * navigation reads right to left; swapping them would reverse the apparent direction.
 */
internal val previousMonthIcon: @Composable (() -> Unit) = { Icon(
    imageVector = Icons.Default.ChevronRight,
    contentDescription = "ماه قبل",
    tint = GoldAccent
) }

/**
 * Fixed at 20dp, smaller than the 24dp default that the chevrons keep.
 */
internal val todayIcon: @Composable (() -> Unit) = { Icon(
    imageVector = Icons.Default.Today,
    contentDescription = "برو به امروز",
    modifier = Modifier.size(20.dp),
    tint = GoldAccent
) }

internal val nextMonthIcon: @Composable (() -> Unit) = { Icon(
    imageVector = Icons.Default.ChevronLeft,
    contentDescription = "ماه بعد",
    tint = GoldAccent
) }

/**
 * The RowScope receiver lets this lambda serve directly as a Material3 button's content slot.
 */
internal val confirmButtonText: @Composable (RowScope.() -> Unit) = { Text("تایید", color = GoldAccent, fontWeight = FontWeight.Bold) }

/**
 * Alpha 0.65 fades the theme text color so cancel looks secondary beside the gold confirm label.
 */
internal val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("انصراف", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)) }

/**
 * Full width is needed so that TextAlign.Center centers the title across the dialog rather than
 * within the text's own bounds.
 */
internal val dialogTitle: @Composable (() -> Unit) = { Text(
    text = "انتخاب تاریخ خورشیدی",
    modifier = Modifier.fillMaxWidth(),
    color = GoldAccent,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
    style = MaterialTheme.typography.titleMedium
) }

/**
 * Uses the same chevron directions as the month arrows, so year and month navigation point the
 * same way.
 */
internal val previousYearIcon: @Composable (() -> Unit) = { Icon(
    imageVector = Icons.Default.ChevronRight,
    contentDescription = "سال قبل",
    tint = GoldAccent
) }

internal val nextYearIcon: @Composable (() -> Unit) = { Icon(
    imageVector = Icons.Default.ChevronLeft,
    contentDescription = "سال بعد",
    tint = GoldAccent
) }

// Sample calendar with a few highlighted days
internal val calendarPreview: @Composable (() -> Unit) = { val highlightedDaysSet = setOf(1, 5, 12)
CustomJalaliCalendarView(year = 1403, month = 1, day = 1, onDaySelected = { _, _, _ -> }, daysWithEvents = highlightedDaysSet) }
