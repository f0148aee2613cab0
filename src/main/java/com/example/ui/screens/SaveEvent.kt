/*
 * Builds an Appointment from the add-event dialog's state holders, stores it, optionally schedules
 * its reminder and then resets the dialog. The picked Jalali date becomes a Gregorian Calendar,
 * and the start and end times are set on separate copies of it. The id returned by the insert
 * serves as the notification id, so the insert has to finish before scheduling.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.Appointment
import com.example.data.AppointmentDao
import com.example.util.JalaliCalendarHelper
import com.example.util.NotificationHelper
import java.util.Calendar

suspend fun saveEvent(
    appointmentDao: AppointmentDao?,
    context: Context,
    selectedYear: MutableState<Int>,
    selectedMonth: MutableState<Int>,
    selectedDay: MutableState<Int>,
    eventHour: MutableState<Int>,
    eventMinute: MutableState<Int>,
    endEventHour: MutableState<Int>,
    endEventMinute: MutableState<Int>,
    eventTitle: MutableState<String>,
    eventLocation: MutableState<String>,
    eventNotes: MutableState<String>,
    isNotificationEnabled: MutableState<Boolean>,
    voiceNotePath: MutableState<String?>,
    showAddEventDialog: MutableState<Boolean>
) {
    val year = selectedYear.value
    val month = selectedMonth.value
    val day = selectedDay.value
    val gregCal = JalaliCalendarHelper.jalaliToGregorian(year, month, day)
    
    // Cloning keeps start and end independent; setting both on one shared Calendar would leave
    // both times equal to the end time.
    val startCal = gregCal.clone() as Calendar
    startCal.set(Calendar.HOUR_OF_DAY, eventHour.value)
    startCal.set(Calendar.MINUTE, eventMinute.value)
    
    // The end time shares the start's date, so an event from 23:00 to 01:00 stores an endTime
    // earlier than its startTime.
    val endCal = gregCal.clone() as Calendar
    endCal.set(Calendar.HOUR_OF_DAY, endEventHour.value)
    endCal.set(Calendar.MINUTE, endEventMinute.value)
    
    val newAppointment = Appointment(
        title = eventTitle.value,
        location = eventLocation.value,
        notes = eventNotes.value,
        startTime = startCal.timeInMillis,
        endTime = endCal.timeInMillis,
        reminderEnabled = isNotificationEnabled.value,
        voiceNotePath = voiceNotePath.value
    )
    
    // Without a DAO the notification is scheduled under id 0
    val id = appointmentDao?.insertAppointment(newAppointment) ?: 0L
    if (isNotificationEnabled.value) {
        NotificationHelper.scheduleNotification(
            context = context,
            appointmentId = id,
            title = eventTitle.value,
            message = eventNotes.value.ifEmpty { "زمان رویداد فرا رسیده است" },
            startTimestamp = startCal.timeInMillis,
            location = eventLocation.value
        )
    }
    Toast.makeText(context, "رویداد با موفقیت ذخیره شد ⏰", Toast.LENGTH_SHORT).show()
    // Only the text fields, the voice note and dialog visibility are reset; the date, the times
    // and the reminder toggle carry over into the next event.
    eventTitle.value = ""
    eventLocation.value = ""
    eventNotes.value = ""
    voiceNotePath.value = null
    showAddEventDialog.value = false
}
