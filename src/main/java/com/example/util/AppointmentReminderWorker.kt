/*
 * Shows appointment reminder notifications as a background job, either for one appointment or by
 * scanning every stored appointment. doWork reads the reminder type and appointment id from the
 * input data, loads the appointment from the database when it can, and falls back to input values
 * when it cannot. A per-appointment flag in shared preferences blocks repeat notifications:
 * hasAlreadyNotified is checked before dispatchShamsiNotification and markAsNotified is called
 * after it. The sync path shows reminders for appointments due within a day and schedules
 * reminders for later ones. The companion formats times as Shamsi date strings with Persian
 * digits.
 */
package com.example.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.MainActivity
import com.example.data.AppDatabase
import com.example.data.Appointment
import java.util.Calendar
import java.util.Locale

class AppointmentReminderWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Every path returns Result.success(), including the catch block, so WorkManager never retries
     * a failed run. Failures show up only in the log.
     */
    override suspend fun doWork(): Result {
        try {
            val appointmentType = inputData.getString(KEY_REMINDER_TYPE) ?: TYPE_ONE_DAY_BEFORE
            // When no id is supplied, the value defaults to -1, which sends the job down the
            // scan-all path below.
            val appointmentId = inputData.getLong(KEY_APPOINTMENT_ID, -1L)

            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.appointmentDao()

            // A periodic sync, or a request with no usable id, scans every appointment instead of
            // handling one.
            if (appointmentType == TYPE_PERIODIC_SYNC || appointmentId <= 0L) {
                // Periodic sync or no appointment id: scan all appointments
                val allAppointments = dao.getAllAppointmentsList()
                syncAndCheckUpcomingAppointments(allAppointments)
                return Result.success()
            }

            // Reminder for a single appointment
            val appointmentByIdEntity = dao.getAppointmentById(appointmentId)
            // A missing row does not stop the reminder. Only an existing row with reminders turned
            // off does. With no row, the values fall back to the input data.
            if (appointmentByIdEntity != null && !appointmentByIdEntity.reminderEnabled) {
                Log.d(TAG, "Reminder disabled for appointment $appointmentId; skipping notification.")
                return Result.success()
            }

            // With no database row and a blank or absent input title, the job quietly succeeds
            // without notifying.
            val title = appointmentByIdEntity?.title ?: inputData.getString(KEY_TITLE)?.takeIf { it.isNotBlank() } ?: return Result.success()
            val loc = appointmentByIdEntity?.location ?: inputData.getString(KEY_LOCATION) ?: ""
            val notes = appointmentByIdEntity?.notes ?: inputData.getString(KEY_NOTES) ?: ""
            val caseT = appointmentByIdEntity?.caseTitle ?: inputData.getString(KEY_CASE_TITLE) ?: ""
            // When the start time is missing from both sources it becomes 0, and the check below
            // then exits.
            val startT = appointmentByIdEntity?.startTime ?: inputData.getLong(KEY_START_TIME, 0L)

            if (startT <= 0L) return Result.success()

            val now = System.currentTimeMillis()

            // A one-day-before reminder for an appointment that has already started is not shown
            if (appointmentType == TYPE_ONE_DAY_BEFORE && startT <= now) {
                return Result.success()
            }

            // Prevent duplicate notifications per appointmentId + startTime + type
            if (hasAlreadyNotified(appointmentId, startT, appointmentType)) {
                return Result.success()
            }

            // Display notification
            dispatchShamsiNotification(
                appointmentId = appointmentId,
                title = title,
                location = loc,
                notes = notes,
                caseTitle = caseT,
                startTimeMillis = startT,
                appointmentType = appointmentType
            )

            // Mark as notified
            markAsNotified(appointmentId, startT, appointmentType)

            return Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error executing AppointmentReminderWorker: ${e.message}", e)
            return Result.success()
        }
    }

    /**
     * For each future appointment with reminders on, diff decides the action. For example, a start
     * 5 hours away gives 18,000,000 ms, which is at most ONE_DAY_MILLIS (86,400,000), so the
     * reminder is shown now. A start 30 hours away is over the limit, so a one-day-before job is
     * scheduled through NotificationHelper instead.
     */
    private fun syncAndCheckUpcomingAppointments(allAppointments: List<Appointment>) {
        val now = System.currentTimeMillis()
        for (appt in allAppointments) {
            // Disabled appointments and ones already started are skipped entirely.
            if (!appt.reminderEnabled || appt.startTime <= now) continue

            val diff = appt.startTime - now
            if (diff <= ONE_DAY_MILLIS) {
                // Within 24 hours window. Check if 1-day-before reminder was already notified
                if (!hasAlreadyNotified(appt.id, appt.startTime, TYPE_ONE_DAY_BEFORE)) {
                    dispatchShamsiNotification(
                        appointmentId = appt.id,
                        title = appt.title,
                        location = appt.location,
                        notes = appt.notes,
                        caseTitle = appt.caseTitle ?: "",
                        startTimeMillis = appt.startTime,
                        appointmentType = TYPE_ONE_DAY_BEFORE
                    )
                    markAsNotified(appt.id, appt.startTime, TYPE_ONE_DAY_BEFORE)
                }
            } else {
                // Appointment is further out than 24 hours: schedule its one-day-before reminder
                NotificationHelper.scheduleOneDayBeforeWork(
                    applicationContext,
                    appt.id,
                    appt.title,
                    appt.location,
                    appt.notes,
                    appt.caseTitle ?: "",
                    appt.startTime,
                    false
                )
            }
        }
    }

    /**
     * Builds the key from type, id and start time. For example, type ONE_DAY_BEFORE, id 7 and
     * start 1700000000000 give "notified_ONE_DAY_BEFORE_7_1700000000000". Missing keys read as
     * false.
     */
    private fun hasAlreadyNotified(appointmentId: Long, startTime: Long, type: String): Boolean {
        val prefs = applicationContext.getSharedPreferences(PREFS_NOTIFIED, Context.MODE_PRIVATE)
        val notifKey = "notified_${type}_${appointmentId}_$startTime"
        return prefs.getBoolean(notifKey, false)
    }

    private fun markAsNotified(appointmentId: Long, startTime: Long, type: String) {
        val prefs = applicationContext.getSharedPreferences(PREFS_NOTIFIED, Context.MODE_PRIVATE)
        val notifKey = "notified_${type}_${appointmentId}_$startTime"
        // apply() writes the flag to disk asynchronously, while the in-memory value is visible
        // right away to later hasAlreadyNotified calls.
        prefs.edit().putBoolean(notifKey, true).apply()
    }

    /**
     * Builds and posts one high-priority reminder whose wording depends on whether the type is
     * ONE_DAY_BEFORE. Any other type gets the start-time wording. On Android 13 and later, the
     * notification is not shown without the notification permission.
     */
    private fun dispatchShamsiNotification(
        appointmentId: Long,
        title: String,
        location: String,
        notes: String,
        caseTitle: String,
        startTimeMillis: Long,
        appointmentType: String
    ) {
        // Check POST_NOTIFICATIONS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted; skipping notification display.")
                return
            }
        }

        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create high importance channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every dispatch so that it exists before notify on Android
            // 8 and later. If the channel already exists, the call does not create a second one.
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "هشدارهای یادآوری یک روز قبل و زمان شروع قرارهای ملاقات تقویم شمسی وکیلینو"
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Format Shamsi date-time Persian strings
        val dateTimeStr = formatShamsiDateTime(startTimeMillis)

        // The title and short text switch on the type. The big text adds case, location and notes
        // lines only when they are not blank.
        val contentTitle = if (appointmentType == TYPE_ONE_DAY_BEFORE) {
            "⚖️ یادآوری فردا: $title"
        } else {
            "⏰ زمان قرار ملاقات: $title"
        }

        val contentText = if (appointmentType == TYPE_ONE_DAY_BEFORE) {
            "یادآوری یک روز قبل • $dateTimeStr"
        } else {
            "هم\u200cاکنون • $dateTimeStr"
        }

        // Build big text message
        val bigTextContent = buildString {
            if (appointmentType == TYPE_ONE_DAY_BEFORE) {
                append("وکیل گرامی، فردا در تاریخ $dateTimeStr قرار ملاقات دارید.")
            } else {
                append("زمان قرار ملاقات شما در تاریخ $dateTimeStr فرا رسیده است.")
            }
            if (caseTitle.isNotBlank()) {
                append("\n📁 پرونده مرتبط: $caseTitle")
            }
            if (location.isNotBlank()) {
                append("\n📍 محل برگزاری: $location")
            }
            if (notes.isNotBlank()) {
                append("\n📝 توضیحات: $notes")
            }
        }

        // Build PendingIntent
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a worker context, and CLEAR_TASK
            // replaces any existing task. The appointment id travels as an extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("appointment_id", appointmentId)
        }

        // Gives each appointment two notification slots, one per type. For example, id 7 maps to
        // 71 for one-day-before and 72 for start time, so both can be shown at once.
        val notifId = if (appointmentType == TYPE_ONE_DAY_BEFORE) {
            appointmentId.toInt() * 10 + 1
        } else {
            appointmentId.toInt() * 10 + 2
        }

        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent. UPDATE_CURRENT refreshes the extras of an existing one with the same
        // code.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            notifId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(contentTitle)
                .bigText(bigTextContent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(notifId, builder.build())
    }

    companion object {
        private const val TAG = "AppointmentReminderWrk"
        private const val PREFS_NOTIFIED = "vakilino_appointment_notified_prefs"
        /**
         * Equals 86,400,000 ms. This is the sync threshold between notifying now and scheduling
         * ahead.
         */
        const val ONE_DAY_MILLIS = 24L * 60 * 60 * 1000

        const val KEY_REMINDER_TYPE = "reminder_type"
        const val KEY_APPOINTMENT_ID = "appointment_id"
        const val KEY_TITLE = "title"
        const val KEY_LOCATION = "location"
        const val KEY_NOTES = "notes"
        const val KEY_CASE_TITLE = "case_title"
        const val KEY_START_TIME = "start_time"

        const val TYPE_ONE_DAY_BEFORE = "ONE_DAY_BEFORE"
        const val TYPE_AT_START_TIME = "AT_START_TIME"
        const val TYPE_PERIODIC_SYNC = "PERIODIC_SYNC"

        const val CHANNEL_ID = "appointment_reminders_channel"
        const val CHANNEL_NAME = "یادآوری قرارهای ملاقات تقویم شمسی"

        /**
         * Format timestamp to Shamsi: e.g., "جمعه ۲ اسفند ۱۴۰۴ ساعت ۱۰:۴۰"
         */
        fun formatShamsiDateTime(epochMillis: Long): String {
            val cal = Calendar.getInstance().apply {
                timeInMillis = epochMillis
            }
            val gYear = cal.get(Calendar.YEAR)
            val gMonth = cal.get(Calendar.MONTH) + 1
            val gDay = cal.get(Calendar.DAY_OF_MONTH)

            val weekDay = JalaliCalendarHelper.getDayOfWeekName(cal.get(Calendar.DAY_OF_WEEK))
            val jdate = JalaliCalendarHelper.gregorianToJalali(gYear, gMonth, gDay)
            val monthName = JalaliCalendarHelper.getMonthName(jdate.month)
            val hour = String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY))
            val min = String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE))

            val raw = "$weekDay ${jdate.day} $monthName ${jdate.year} ساعت $hour:$min"
            return toPersianDigits(raw)
        }

        /**
         * Replace standard 0-9 with Persian Unicode digits ۰-۹
         */
        fun toPersianDigits(input: String): String {
            val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
            val builder = StringBuilder(input.length)
            for (char in input) {
                if (char in '0'..'9') {
                    builder.append(persianDigits[char - '0'])
                } else {
                    builder.append(char)
                }
            }
            return builder.toString()
        }
    }
}
