/*
 * All public scheduling entry points funnel into scheduleReminder. It builds a one-time request
 * carrying the appointment fields as input data and enqueues it under reminderWorkName(id, type),
 * so each appointment has at most one job per reminder type. cancelNotification uses those same
 * names, plus the notification ids the worker posts, to undo both. The periodic sync is a separate
 * unique job, and its input marks it with TYPE_PERIODIC_SYNC. The day-before reminder is an
 * ordinary reminder whose fire time is moved one day earlier.
 */
package com.example.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.data.Appointment
import com.example.util.AppointmentReminderWorker.Companion.KEY_APPOINTMENT_ID
import com.example.util.AppointmentReminderWorker.Companion.KEY_CASE_TITLE
import com.example.util.AppointmentReminderWorker.Companion.KEY_LOCATION
import com.example.util.AppointmentReminderWorker.Companion.KEY_NOTES
import com.example.util.AppointmentReminderWorker.Companion.KEY_REMINDER_TYPE
import com.example.util.AppointmentReminderWorker.Companion.KEY_START_TIME
import com.example.util.AppointmentReminderWorker.Companion.KEY_TITLE
import com.example.util.AppointmentReminderWorker.Companion.ONE_DAY_MILLIS
import com.example.util.AppointmentReminderWorker.Companion.TYPE_AT_START_TIME
import com.example.util.AppointmentReminderWorker.Companion.TYPE_ONE_DAY_BEFORE
import com.example.util.AppointmentReminderWorker.Companion.TYPE_PERIODIC_SYNC
import java.util.concurrent.TimeUnit

/**
 * Schedules the appointment reminders as WorkManager jobs of [AppointmentReminderWorker]: one unique
 * job per appointment and reminder type, plus one periodic sync over all appointments.
 */
object NotificationHelper {

    const val PERIODIC_SYNC_WORK_NAME = "appointment_reminder_periodic_sync"
    private const val PERIODIC_SYNC_HOURS = 6L

    /**
     * For appointment 42 this gives "appointment_reminder_42_" followed by the type. Enqueuing the
     * same pair again therefore hits the existing job instead of adding a second one.
     */
    fun reminderWorkName(appointmentId: Long, type: String) = "appointment_reminder_${appointmentId}_$type"

    /** KEEP: a sync already scheduled keeps its period and is not restarted on every app start. */
    fun enqueuePeriodicReminderSync(context: Context) {
        // Repeats every six hours.
        val request = PeriodicWorkRequestBuilder<AppointmentReminderWorker>(PERIODIC_SYNC_HOURS, TimeUnit.HOURS)
            .setInputData(workDataOf(KEY_REMINDER_TYPE to TYPE_PERIODIC_SYNC))
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(PERIODIC_SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** A new event: the day-before reminder and the one at its start; [message] is the notes line. */
    fun scheduleNotification(
        context: Context,
        appointmentId: Long,
        title: String,
        message: String,
        startTimestamp: Long,
        location: String
    ) {
        // The message goes in as notes, and the case title is empty. replace is true, so a
        // re-scheduled event swaps out its queued jobs with the new times.
        scheduleOneDayBeforeWork(context, appointmentId, title, location, message, "", startTimestamp, true)
        scheduleReminder(context, appointmentId, TYPE_AT_START_TIME, title, location, message, "", startTimestamp, true)
    }

    /** Restored appointments: both reminders when the reminder is on. */
    fun scheduleAppointmentReminders(context: Context, appointment: Appointment) {
        // With the reminder off, nothing is enqueued and jobs already queued for this id are left
        // as they are.
        if (!appointment.reminderEnabled) return
        scheduleOneDayBeforeWork(
            context, appointment.id, appointment.title, appointment.location, appointment.notes,
            appointment.caseTitle.orEmpty(), appointment.startTime, true
        )
        scheduleReminder(
            context, appointment.id, TYPE_AT_START_TIME, appointment.title, appointment.location,
            appointment.notes, appointment.caseTitle.orEmpty(), appointment.startTime, true
        )
    }

    /** [replace] false (the periodic sync) keeps a reminder that is already queued. */
    fun scheduleOneDayBeforeWork(
        context: Context,
        appointmentId: Long,
        title: String,
        location: String,
        notes: String,
        caseTitle: String,
        startTime: Long,
        replace: Boolean
    ) {
        // The fire time is a day earlier, while startTime is passed on so that the has-it-started
        // check uses the real start. With a start 10 h ahead, the fire time is 14 h past, so the
        // delay is clamped to 0 and the reminder fires at once.
        scheduleReminder(context, appointmentId, TYPE_ONE_DAY_BEFORE, title, location, notes, caseTitle, startTime - ONE_DAY_MILLIS, replace, startTime)
    }

    fun cancelNotification(context: Context, appointmentId: Long) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.cancelUniqueWork(reminderWorkName(appointmentId, TYPE_ONE_DAY_BEFORE))
        workManager.cancelUniqueWork(reminderWorkName(appointmentId, TYPE_AT_START_TIME))
        // The worker posts id*10+1 (day before) and id*10+2 (at start).
        val notifications = NotificationManagerCompat.from(context)
        notifications.cancel(appointmentId.toInt() * 10 + 1)
        notifications.cancel(appointmentId.toInt() * 10 + 2)
    }

    private fun scheduleReminder(
        context: Context,
        appointmentId: Long,
        type: String,
        title: String,
        location: String,
        notes: String,
        caseTitle: String,
        fireAt: Long,
        replace: Boolean,
        startTime: Long = fireAt
    ) {
        // For at-start reminders startTime defaults to fireAt, so one reminder due now or earlier
        // is dropped.
        val now = System.currentTimeMillis()
        // An appointment that has started gets no reminder; a day-before time already past fires now.
        if (startTime <= now) return
        val request = OneTimeWorkRequestBuilder<AppointmentReminderWorker>()
            .setInitialDelay((fireAt - now).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(
                workDataOf(
                    KEY_REMINDER_TYPE to type,
                    KEY_APPOINTMENT_ID to appointmentId,
                    KEY_TITLE to title,
                    KEY_LOCATION to location,
                    KEY_NOTES to notes,
                    KEY_CASE_TITLE to caseTitle,
                    KEY_START_TIME to startTime
                )
            )
            .build()
        // REPLACE cancels a queued job of that name and enqueues this one; KEEP leaves an existing
        // pending or running job untouched and discards this request.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            reminderWorkName(appointmentId, type),
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request
        )
    }
}
