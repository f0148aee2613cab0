/*
 * Draws a Jalali month calendar card and a month/year picker dialog, all laid out right to left.
 * The caller passes the selected year, month and day, and the composable keeps its own displayed
 * year and month. The arrow buttons, the today button and the picker move that displayed month
 * without changing the selection. Each displayed month becomes a grid: its first day is converted
 * to a Gregorian Calendar to read the weekday, then empty cells are added so Saturday is the first
 * column. Day taps report through onDaySelected, while the today button and the picker's confirm
 * use onConfirm when given and fall back to onDaySelected; event dots come from eventsProvider if
 * set, else from daysWithEvents for the passed month.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTheme
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.TealAccent
import com.example.util.DateFnsJalali
import com.example.util.JalaliCalendarHelper
import java.util.Calendar

/**
 * Colors used only in this file. The first fills the header strip, the weekday strip and
 * unselected picker buttons. The second is the picker dialog background, the third is holiday and
 * Friday text, and the fourth is ink drawn over gold or gradient fills.
 */
private val CalendarHeaderStripBg = Color(0xFF181A22)
private val CalendarPickerBg = Color(0xFF14161E)
private val CalendarHolidayRed = Color(0xFFEF6C6C)
private val CalendarDarkInk = Color(0xFF0A0A0E)

/**
 * Shows the month given by year and month, with day highlighted in it; month is treated as 1..12
 * throughout. The highlight comes from these parameters, not from the displayed month, and nothing
 * here stores a tapped day, so the caller must pass the reported date back in for the highlight to
 * move. daysWithEvents holds day numbers of the passed month; a non-null eventsProvider replaces
 * it and is queried for each displayed month.
 */
@Composable
fun CustomJalaliCalendarView(
    year: Int,
    month: Int,
    day: Int,
    onDaySelected: (Int, Int, Int) -> Unit,
    onConfirm: ((Int, Int, Int) -> Unit)? = null,
    daysWithEvents: Set<Int>,
    modifier: Modifier = Modifier,
    eventsProvider: ((Int, Int) -> Set<Int>)? = null
) {
    // Current displayed year and month
    var displayYear by remember(year, month) { mutableStateOf(year) }
    // Both display values are keyed on the year and month parameters, so when the caller passes a
    // new month, navigation resets to it. Until then, the arrows and picker change only this local
    // state.
    var displayMonth by remember(year, month) { mutableStateOf(month) }
    // Today's date converted to Jalali once, when this composable first enters composition; with
    // no remember keys it is not recomputed on later recompositions. It drives the today ring and
    // the today button.
    val currentJalali = remember {
        val cal = Calendar.getInstance()
        JalaliCalendarHelper.gregorianToJalali(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
    }
    
    // Whether the picker dialog at the end of this function is shown. Tapping the month title sets
    // it; dismiss, cancel or confirm clears it.
    var showPicker by remember { mutableStateOf(false) }
    // Day chosen inside the picker, reset whenever the day parameter changes and otherwise kept
    // between openings of the picker.
    var selPickerDay by remember(day) { mutableStateOf(day) }

    // Mount calendar outer container to strictly respect RTL layout
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("jalali_calendar_card"),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, TealAccent.copy(alpha = 0.25f))
    ) {
        // Forces right-to-left order for everything in the card, so the first child of each Row
        // sits at the right edge: the previous button, the Saturday column and the first day cell
        // of each week.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 14.dp)
                    .fillMaxWidth()
            ) {
                // TOP NAVIGATION HEADER
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Previous month: month 1 of year Y wraps to month 12 of year Y-1, and any
                    // other month is simply decremented.
                    IconButton(
                        onClick = {
                            if (displayMonth == 1) {
                                displayMonth = 12
                                displayYear -= 1
                            } else {
                                displayMonth -= 1
                            }
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .testTag("calendar_prev_month_btn")
                    ) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowRight, // keyboard arrow representing RTL direction
                            contentDescription = "ماه قبل",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    // Opens the month and year picker dialog
                    Surface(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(horizontal = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { showPicker = true }
                            .testTag("calendar_month_year_picker_btn"),
                        shape = RoundedCornerShape(12.dp),
                        color = CalendarHeaderStripBg,
                        border = androidx.compose.foundation.BorderStroke(1.dp, TealAccent.copy(alpha = 0.22f))
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The title formats day 1 of the displayed month with the "MMMM yyyy"
                            // pattern, so it shows month name and year and follows every arrow or
                            // picker change at once.
                            Text(
                                text = DateFnsJalali.format(displayYear, displayMonth, 1, "MMMM yyyy"),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                color = GoldAccent,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowDown,
                                contentDescription = "انتخاب ماه و سال",
                                modifier = Modifier.size(18.dp),
                                tint = TealAccent
                            )
                        }
                    }
                    
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // Moves the view to today and reports today's date through onConfirm, or
                        // through onDaySelected when no onConfirm is given. The selected highlight
                        // lands on today only once the caller feeds that date back in.
                        IconButton(
                            onClick = {
                                displayYear = currentJalali.year
                                displayMonth = currentJalali.month
                                (onConfirm ?: onDaySelected)(currentJalali.year, currentJalali.month, currentJalali.day)
                            },
                            modifier = Modifier.size(38.dp).testTag("calendar_today_btn")
                        ) {
                            Icon(
                                imageVector = Icons.Default.AccessTime,
                                contentDescription = "انتخاب امروز",
                                tint = GoldAccent,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        // Next month, mirroring the previous button: month 12 of year Y becomes
                        // month 1 of year Y+1.
                        IconButton(
                            onClick = {
                                if (displayMonth == 12) {
                                    displayMonth = 1
                                    displayYear += 1
                                } else {
                                    displayMonth += 1
                                }
                            },
                            modifier = Modifier
                                .size(40.dp)
                                .testTag("calendar_next_month_btn")
                        ) {
                            Icon(
                                imageVector = Icons.Default.KeyboardArrowLeft,
                                contentDescription = "ماه بعد",
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // WEEKDAY TITLES
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(CalendarHeaderStripBg)
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // index 6 = جمعه (Friday) which is a Persian holiday
                    val weekdays = listOf(
                        "ش" to "شنبه",
                        "ی" to "یکشنبه",
                        "د" to "دوشنبه",
                        "س" to "سه\u200cشنبه",
                        "چ" to "چهارشنبه",
                        "پ" to "پنجشنبه",
                        "ج" to "جمعه"
                    )
                    // Every label sits in an equal-weight cell, matching the weight(1f) day cells
                    // below, so the columns line up. The full weekday name becomes the
                    // accessibility label, and index 6, the last column, gets the holiday color.
                    weekdays.forEachIndexed { index, (shortLabel, fullLabel) ->
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .weight(1f)
                                .semantics {
                                    contentDescription = fullLabel
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = shortLabel,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                color = if (index == 6) CalendarHolidayRed
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                                maxLines = 1
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // DAYS GRID DISPLAY
                AnimatedContent(
                    targetState = Pair(displayYear, displayMonth),
                    transitionSpec = {
                        fadeIn(tween(220)) togetherWith fadeOut(tween(180))
                    },
                    label = "calendar_days_transition"
                ) { (animYear, animMonth) ->
                val totalDays = DateFnsJalali.getDaysInMonth(animYear, animMonth)
                
                // Inside AnimatedContent the grid is built from animYear and animMonth rather than
                // the display state, so the outgoing month keeps drawing its own days while it
                // fades out. The first day of the month is converted to a Gregorian Calendar only
                // to read its weekday.
                val firstGreg = JalaliCalendarHelper.jalaliToGregorian(animYear, animMonth, 1)
                val dayOfWeekIndex = firstGreg.get(Calendar.DAY_OF_WEEK) // 1=Sunday, 7=Saturday
                
                // Compute standard leading empty slots so that the "Sat" day falls in column 0 (which is now shown on the RIGHT in RTL layout)
                // Weekday list in definition order:
                // 0:Sat("ش"), 1:Sun("ی"), 2:Mon("د"), 3:Tue("س"), 4:Wed("چ"), 5:Thu("پ"), 6:Fri("ج")
                // Gregorian day of week: 1=Sunday, 7=Saturday
                val leadingEmptySlots = when (dayOfWeekIndex) {
                    // Saturday maps to 0 and each following weekday adds one, so a month whose
                    // first day is a Tuesday gets 3 empty cells before day 1. DAY_OF_WEEK only
                    // yields 1..7; the else branch exists only to make the when expression
                    // exhaustive.
                    Calendar.SATURDAY -> 0
                    Calendar.SUNDAY -> 1
                    Calendar.MONDAY -> 2
                    Calendar.TUESDAY -> 3
                    Calendar.WEDNESDAY -> 4
                    Calendar.THURSDAY -> 5
                    Calendar.FRIDAY -> 6
                    else -> 0
                }

                // Cells are null for blanks and the day number otherwise, remembered per month and
                // offset. For example, 31 days starting on a Tuesday give 3 + 31 = 34 cells,
                // padded to 35, which is five rows. 30 days with 6 leading blanks give 36 cells,
                // padded to 42, which is six rows.
                val items = remember(animYear, animMonth, leadingEmptySlots, totalDays) {
                    buildList {
                        repeat(leadingEmptySlots) { add(null) }
                        for (d in 1..totalDays) { add(d) }
                        // Trailing blanks bring the count to a multiple of 7, so chunked(7) yields
                        // only full rows and every cell keeps the same width.
                        while (size % 7 != 0) { add(null) }
                    }
                }

                // eventsProvider?.invoke is null only when there is no provider, so the elvis
                // branch runs only then. In that case daysWithEvents is shown for the month equal
                // to the year and month parameters, and every other month gets no dots. A changed
                // provider or set in the keys recomputes the result.
                val currentMonthEvents = remember(animYear, animMonth, daysWithEvents, eventsProvider, year, month) {
                    eventsProvider?.invoke(animYear, animMonth) 
                        ?: if (year == animYear && month == animMonth) daysWithEvents else emptySet()
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Each chunk of seven becomes one week row, with Saturday drawn at the right
                    // under RTL.
                    items.chunked(7).forEach { weekRow ->
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            weekRow.forEachIndexed { colIdx, dayVal ->
                                if (dayVal == null) {
                                    androidx.compose.foundation.layout.Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                    )
                                } else {
                                    // Selection is checked against the parameters, so navigating
                                    // away hides the highlight and returning to that month
                                    // restores it.
                                    val isSelected = day == dayVal && month == animMonth && year == animYear
                                    // All three parts must match, so the same day number in
                                    // another month or year gets no today ring.
                                    val isToday = currentJalali.day == dayVal && currentJalali.month == animMonth && currentJalali.year == animYear
                                    // Column 6 is Friday because of the Saturday-first offset
                                    // above. Fridays are holidays whatever the helper reports for
                                    // that date.
                                    val isFriday = colIdx == 6
                                    val isHoliday = JalaliCalendarHelper.isHoliday(animYear, animMonth, dayVal) || isFriday
                                    
                                    val hasEvent = currentMonthEvents.contains(dayVal)

                                    val monthName = JalaliCalendarHelper.getMonthName(animMonth)
                                    // The spoken label is day, month name and year, followed by
                                    // the today, holiday and event phrases in that order, each
                                    // added only when its flag is set.
                                    val a11yLabel = buildString {
                                        append("$dayVal $monthName $animYear")
                                        if (isToday) append("، امروز")
                                        if (isHoliday) append("، تعطیل")
                                        if (hasEvent) append("، دارای رویداد")
                                    }

                                    // Selected takes priority over today, so a selected today
                                    // shows the gradient without the ring; ordinary days get no
                                    // background.
                                    val dayBackground = when {
                                        isSelected -> Modifier.background(
                                            Brush.linearGradient(colors = listOf(GoldAccent, TealAccent))
                                        )
                                        isToday -> Modifier
                                            .background(TealAccent.copy(alpha = 0.14f))
                                            .border(
                                                width = 1.5.dp,
                                                color = GoldAccent,
                                                shape = CircleShape
                                            )
                                        else -> Modifier
                                    }

                                    // Clipping before the background makes the fill circular, and
                                    // the 1:1 aspect ratio keeps the circle round. The test tag
                                    // encodes year, month and day so tests can target one specific
                                    // cell.
                                    androidx.compose.foundation.layout.Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .aspectRatio(1f)
                                            .padding(3.dp)
                                            .clip(CircleShape)
                                            .then(dayBackground)
                                            .semantics {
                                                contentDescription = a11yLabel
                                            }
                                            .testTag("calendar_day_${animYear}_${animMonth}_$dayVal")
                                            .clickable {
                                                // A day tap reports only through onDaySelected,
                                                // never onConfirm, and leaves the displayed month
                                                // where it is.
                                                onDaySelected(animYear, animMonth, dayVal)
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Text color follows the same priority as the background:
                                        // selected, then today, then holiday. A holiday that is
                                        // also today is therefore drawn in gold, not red.
                                        Text(
                                            text = dayVal.toString(),
                                            color = when {
                                                isSelected -> CalendarDarkInk
                                                isToday -> GoldAccent
                                                isHoliday -> CalendarHolidayRed
                                                else -> MaterialTheme.colorScheme.onSurface
                                            },
                                            fontWeight = when {
                                                isSelected -> FontWeight.ExtraBold
                                                isToday -> FontWeight.Bold
                                                else -> FontWeight.Medium
                                            },
                                            fontSize = 13.sp
                                        )

                                        // Gold/dark marker for events
                                        if (hasEvent) {
                                            // Event dot at the bottom of the cell. It switches to
                                            // the dark ink on the selected gradient so it stays
                                            // visible.
                                            androidx.compose.foundation.layout.Box(
                                                modifier = Modifier
                                                    .align(Alignment.BottomCenter)
                                                    .padding(bottom = 5.dp)
                                                    .size(5.dp)
                                                    .background(
                                                        color = if (isSelected) CalendarDarkInk else GoldAccent,
                                                        shape = CircleShape
                                                    )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                }
            }
        }
    }

    // Month and Year quick selection dialog
    if (showPicker) {
        // The picker edits displayYear and displayMonth directly, so the grid behind it updates as
        // the user taps, and cancelling does not undo those changes. Its day list takes its length
        // from this helper for the current display month.
        val daysInSelected = JalaliCalendarHelper.getJalaliMonthDays(displayYear, displayMonth)
        // Keeps the picker day within the displayed month: for example, 31 becomes 30 after
        // switching to a 30-day month. The state is written during composition, which triggers one
        // more recomposition with the clamped value.
        if (selPickerDay > daysInSelected) {
            selPickerDay = daysInSelected
        }
        // Confirm reports displayYear, displayMonth and selPickerDay through onConfirm, or through
        // onDaySelected when onConfirm is null, and then closes the dialog. Tapping outside or
        // cancel only closes it.
        AlertDialog(
            onDismissRequest = { showPicker = false },
            title = {
                Text(
                    text = "تنظیم زمان",
                    fontWeight = FontWeight.Bold,
                    color = GoldAccent,
                    softWrap = false
                )
            },
            text = {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // YEAR Row
                        Text("سال خورشیدی:", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Year steps go one at a time in either direction, and no range check
                            // is applied to the result.
                            IconButton(onClick = { displayYear -= 1 }) {
                                Icon(imageVector = Icons.Default.KeyboardArrowRight, contentDescription = "سال قبل")
                            }
                            Text(
                                text = displayYear.toString(),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                color = GoldAccent
                            )
                            IconButton(onClick = { displayYear += 1 }) {
                                Icon(imageVector = Icons.Default.KeyboardArrowLeft, contentDescription = "سال بعد")
                            }
                        }

                        HorizontalDivider(color = TealAccent.copy(alpha = 0.16f))

                        // MONTH Selection Grid
                        Text("ماه خورشیدی:", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            (1..12).chunked(3).forEach { rowMonths ->
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Months 1..12 chunked by three give four rows of equal-weight
                                    // buttons; the filled gold button marks the currently
                                    // displayed month.
                                    rowMonths.forEach { mIdx ->
                                        val active = displayMonth == mIdx
                                        Button(
                                            onClick = { displayMonth = mIdx },
                                            modifier = Modifier.weight(1f),
                                            shape = RoundedCornerShape(12.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (active) GoldAccent else CalendarHeaderStripBg,
                                                contentColor = if (active) CalendarDarkInk else GoldAccent
                                            ),
                                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                                        ) {
                                            Text(
                                                text = JalaliCalendarHelper.getMonthName(mIdx),
                                                fontSize = 11.sp,
                                                fontWeight = FontWeight.Bold,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        HorizontalDivider(color = TealAccent.copy(alpha = 0.16f))

                        // DAY Selection Grid (Dropdown-like boxes)
                        Text("روز:", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f))
                        // Days of the displayed month in rows of seven. Unlike the main grid there
                        // is no weekday offset; the rows are a plain number pad starting at 1.
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            (1..daysInSelected).chunked(7).forEach { dayRow ->
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    dayRow.forEach { dIdx ->
                                        val activeDay = selPickerDay == dIdx
                                        androidx.compose.foundation.layout.Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .aspectRatio(1f)
                                                .clip(CircleShape)
                                                .background(if (activeDay) GoldAccent else CalendarHeaderStripBg)
                                                .clickable { selPickerDay = dIdx },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = dIdx.toString(),
                                                fontWeight = FontWeight.Bold,
                                                color = if (activeDay) CalendarDarkInk else MaterialTheme.colorScheme.onSurface,
                                                fontSize = 11.sp
                                            )
                                        }
                                    }
                                    // Pad the rest of the row
                                    if (dayRow.size < 7) {
                                        // A short last row is filled with weighted spacers so its
                                        // cells keep the width of full rows. For example, 31 days
                                        // give rows of 7, 7, 7, 7 and 3, and the last row gets 4
                                        // spacers.
                                        repeat(7 - dayRow.size) {
                                            Spacer(modifier = Modifier.weight(1f))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        (onConfirm ?: onDaySelected)(displayYear, displayMonth, selPickerDay)
                        showPicker = false
                    },
                    modifier = Modifier.testTag("picker_confirm_btn")
                ) {
                    Text("تایید", color = GoldAccent, fontWeight = FontWeight.Bold, softWrap = false)
                }
            },
            dismissButton = {
                TextButton(onClick = { showPicker = false }) {
                    // Cancel only hides the dialog; any year or month changes made in the picker
                    // stay on the card.
                    Text("انصراف", color = MaterialTheme.colorScheme.onSurface, softWrap = false)
                }
            },
            containerColor = CalendarPickerBg,
            shape = RoundedCornerShape(24.dp)
        )
    }
}

/**
 * Preview using today's Jalali date as the selection, with today and day 15 as event days. If
 * today is the 15th, the set holds a single entry.
 */
@Preview(name = "Jalali Calendar View Preview", showBackground = true)
@Composable
fun CustomJalaliCalendarViewPreview() {
    AppTheme {
        val cal = Calendar.getInstance()
        // The month from Calendar is zero-based, hence the + 1 before conversion, the same as in
        // the composable's own today computation.
        val jalali = JalaliCalendarHelper.gregorianToJalali(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        CustomJalaliCalendarView(
            year = jalali.year,
            month = jalali.month,
            day = jalali.day,
            onDaySelected = { _, _, _ -> },
            daysWithEvents = setOf(jalali.day, 15)
        )
    }
}
