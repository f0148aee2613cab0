/*
 * Copies appointments, cases, case events and attachments between the app database and a JSON
 * backup file, and hands off to FullBackupHelper for the ZIP backup. Export reads all four tables,
 * writes one JSON object with an array per table, creates the ZIP backup, then overwrites the JSON
 * file. Import prefers the ZIP backup and falls back to merging the JSON file into the existing
 * data. The merge skips rows that match existing ones by content. It remaps case ids, so cases
 * must be restored before events and attachments. Every method finds the JSON file the same way:
 * the external files directory, or the internal one, plus BACKUP_FILE_NAME.
 */
package com.example.util

import android.content.Context
import android.util.Log

import com.example.data.AppDatabase
import com.example.data.Appointment
import com.example.data.CaseAttachment
import com.example.data.CaseEvent
import com.example.data.LegalCase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object BackupHelper {

    /**
     * Export, the existence check, the details text and import all resolve this same name, so
     * renaming it means files saved under the old name are no longer found.
     */
    private const val BACKUP_FILE_NAME = "vakilino_backup.json"

    /**
     * Exports appointments, cases, events and attachments to a JSON file in the app's
     * external files directory (or the internal files directory if that is unavailable).
     * A full ZIP backup is created as well. Returns null on failure.
     */
    suspend fun exportDataToFile(context: Context): File? {
        // Any exception from the queries, JSON building, ZIP creation or file write ends up in the
        // catch below and yields null rather than propagating.
        return try {
            val database = AppDatabase.getDatabase(context)
            val appointments = database.appointmentDao().getAllAppointmentsList()
            val cases = database.caseDao().getAllCasesList()
            val allEvents = database.caseDao().getAllEventsList()
            val allAttachments = database.caseDao().getAllAttachmentsList()

            val jsonObject = JSONObject()

            // Appointments
            val jsonAppointments = JSONArray()
            for (appt in appointments) {
                val obj = JSONObject().apply {
                    put("id", appt.id)
                    put("title", appt.title)
                    put("location", appt.location)
                    put("notes", appt.notes)
                    put("startTime", appt.startTime)
                    put("endTime", appt.endTime)
                    put("reminderEnabled", appt.reminderEnabled)
                    // A null path is stored as an empty string; import turns an empty string back
                    // into null, so the value round-trips.
                    put("voiceNotePath", appt.voiceNotePath ?: "")
                }
                jsonAppointments.put(obj)
            }
            jsonObject.put("appointments", jsonAppointments)

            // Cases
            val jsonCases = JSONArray()
            for (case in cases) {
                val obj = JSONObject().apply {
                    put("id", case.id)
                    put("title", case.title)
                    put("clientName", case.clientName)
                    put("opposingParty", case.opposingParty)
                    put("plaintiff", case.plaintiff)
                    put("defendant", case.defendant)
                    put("description", case.description)
                    put("filingDate", case.filingDate)
                    put("currentStatus", case.currentStatus)
                    put("caseNumber", case.caseNumber)
                    put("courtBranch", case.courtBranch)
                    put("courtAuthority", case.courtAuthority)
                    put("hearingDate", case.hearingDate)
                    put("hearingTime", case.hearingTime)
                }
                jsonCases.put(obj)
            }
            jsonObject.put("cases", jsonCases)

            // Case Events
            val jsonEvents = JSONArray()
            for (event in allEvents) {
                val obj = JSONObject().apply {
                    put("id", event.id)
                    put("caseId", event.caseId)
                    put("date", event.date)
                    put("description", event.description)
                }
                jsonEvents.put(obj)
            }
            jsonObject.put("events", jsonEvents)

            // Case Attachments
            val jsonAttachments = JSONArray()
            for (attach in allAttachments) {
                val obj = JSONObject().apply {
                    put("id", attach.id)
                    put("caseId", attach.caseId)
                    put("fileName", attach.fileName)
                    put("filePath", attach.filePath)
                    put("fileType", attach.fileType)
                    put("createdAt", attach.createdAt)
                }
                jsonAttachments.put(obj)
            }
            jsonObject.put("attachments", jsonAttachments)

            // Also create the full ZIP backup
            FullBackupHelper.createFullBackup(context)

            // getExternalFilesDir returns null when external storage is unavailable. Every method
            // here uses this same fallback, so they all agree on where the file lives.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            val file = File(dir, BACKUP_FILE_NAME)
            // writeText replaces any earlier backup in full. toString(2) indents nested values by
            // two spaces.
            file.writeText(jsonObject.toString(2))

            Log.d("BackupHelper", "Backup saved successfully at: ${file.absolutePath}")
            file
        } catch (e: Exception) {
            Log.e("BackupHelper", "Error exporting backup: ${e.message}", e)
            null
        }
    }

    internal fun hasLegacyJsonBackupFile(context: Context): Boolean {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(dir, BACKUP_FILE_NAME)
        // A missing file, a directory or a zero-length file all count as no legacy backup.
        return file.exists() && file.isFile && file.length() > 0
    }

    internal fun getLegacyJsonBackupFileDetails(context: Context): String {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(dir, BACKUP_FILE_NAME)
        // Only existence is checked here, so an empty file still produces details, unlike
        // hasLegacyJsonBackupFile.
        if (!file.exists()) return "فایل پشتیبانی وجود ندارد"
        // Integer division rounds down: 500 bytes gives 0, shown as 1 by coerceAtLeast below, and
        // 2560 bytes gives 2.
        val sizeKb = file.length() / 1024
        val lastModified = file.lastModified()
        // The timestamp is formatted with the device's default locale.
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        val dateStr = dateFormat.format(Date(lastModified))
        return "فایل پشتیبان: $BACKUP_FILE_NAME\nحجم: ${sizeKb.coerceAtLeast(1)} کیلوبایت\nبروزرسانی: $dateStr"
    }

    /**
     * Restores from the full ZIP backup if one exists, otherwise from the legacy JSON backup file.
     */
    suspend fun importDataFromFile(context: Context): Boolean {
        // Automatically check if ZIP Full Backup exists and restore it if so
        if (FullBackupHelper.hasZipBackupFile(context)) {
            // When a ZIP backup exists its result is returned as is; the JSON file is not tried
            // even if the ZIP restore returns false.
            return FullBackupHelper.restoreFullBackup(context)
        }

        return importLegacyJsonFromFile(context)
    }

    internal suspend fun importLegacyJsonFromFile(context: Context): Boolean {
        return try {
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            val file = File(dir, BACKUP_FILE_NAME)
            // This return still sits inside the try, so a missing file yields false without
            // logging an error.
            if (!file.exists()) {
                Log.w("BackupHelper", "No backup file found to restore")
                return false
            }

            val content = file.readText()
            // Malformed content makes the JSONObject constructor throw, which the catch turns into
            // false before anything is inserted.
            val jsonObject = JSONObject(content)

            val database = AppDatabase.getDatabase(context)

            // Restore Appointments (Avoid duplicates)
            val apptDao = database.appointmentDao()
            // A mutable copy lets newly inserted rows join the duplicate check, so a repeated
            // entry inside the same backup is inserted only once.
            val existingAppts = apptDao.getAllAppointmentsList().toMutableList()
            val jsonAppointments = jsonObject.optJSONArray("appointments")
            if (jsonAppointments != null) {
                for (i in 0 until jsonAppointments.length()) {
                    val obj = jsonAppointments.getJSONObject(i)
                    val title = obj.optString("title", "")
                    val startTime = obj.optLong("startTime", 0L)
                    val endTime = obj.optLong("endTime", 0L)

                    // Appointments count as equal when title, start time and end time all match;
                    // location, notes and the reminder flag are not compared.
                    val isDuplicate = existingAppts.any { 
                        it.title == title && it.startTime == startTime && it.endTime == endTime 
                    }

                    if (!isDuplicate) {
                        val appt = Appointment(
                            id = 0L,
                            title = title,
                            location = obj.optString("location", ""),
                            notes = obj.optString("notes", ""),
                            startTime = startTime,
                            endTime = endTime,
                            reminderEnabled = obj.optBoolean("reminderEnabled", false),
                            voiceNotePath = obj.optString("voiceNotePath", "").ifEmpty { null }
                        )
                        // The backup's id is not reused; the copy keeps the id returned by
                        // insertAppointment.
                        val idxId = apptDao.insertAppointment(appt)
                        val storedAppt = appt.copy(id = idxId)
                        existingAppts.add(storedAppt)
                        
                        // Reschedule if reminder enabled
                        if (storedAppt.reminderEnabled) {
                            // Only newly inserted appointments with reminders on are scheduled;
                            // skipped duplicates keep whatever reminders they already have.
                            NotificationHelper.scheduleAppointmentReminders(context, storedAppt)
                        }
                    }
                }
            }

            // Restore Cases (Avoid duplicates)
            val caseDao = database.caseDao()
            val existingCases = caseDao.getAllCasesList().toMutableList()
            val jsonCases = jsonObject.optJSONArray("cases")
            // Maps each case id in the backup to the id of the matching or newly inserted row
            // here. Events and attachments read it later, so cases have to be restored before
            // them.
            val oldCaseIdToNewCaseId = mutableMapOf<Long, Long>()

            if (jsonCases != null) {
                for (i in 0 until jsonCases.length()) {
                    val obj = jsonCases.getJSONObject(i)
                    val oldId = obj.optLong("id", 0L)
                    val title = obj.optString("title", "")
                    val clientName = obj.optString("clientName", "")
                    val caseNumber = obj.optString("caseNumber", "")
                    val filingDate = obj.optString("filingDate", "")

                    // Cases match on title, client name, case number and filing date. The other
                    // fields of an existing case are left unchanged.
                    val existingCase = existingCases.find {
                        it.title == title && it.clientName == clientName && 
                        it.caseNumber == caseNumber && it.filingDate == filingDate
                    }

                    if (existingCase != null) {
                        // For example, backup case 7 matching existing case 3 maps 7 to 3, so its
                        // events and attachments attach to case 3.
                        oldCaseIdToNewCaseId[oldId] = existingCase.id
                    } else {
                        val case = LegalCase(
                            id = 0L,
                            title = title,
                            clientName = clientName,
                            opposingParty = obj.optString("opposingParty", ""),
                            plaintiff = obj.optString("plaintiff", ""),
                            defendant = obj.optString("defendant", ""),
                            description = obj.optString("description", ""),
                            filingDate = filingDate,
                            currentStatus = obj.optString("currentStatus", ""),
                            caseNumber = caseNumber,
                            courtBranch = obj.optString("courtBranch", ""),
                            courtAuthority = obj.optString("courtAuthority", ""),
                            hearingDate = obj.optString("hearingDate", ""),
                            hearingTime = obj.optString("hearingTime", "")
                        )
                        val newId = caseDao.insertCase(case)
                        existingCases.add(case.copy(id = newId))
                        // If backup case 7 is inserted and receives id 12, later events with
                        // caseId 7 are stored under 12.
                        oldCaseIdToNewCaseId[oldId] = newId
                    }
                }
            }

            // Restore Events (Avoid duplicates)
            val existingEvents = caseDao.getAllEventsList().toMutableList()
            val jsonEvents = jsonObject.optJSONArray("events")
            if (jsonEvents != null) {
                for (i in 0 until jsonEvents.length()) {
                    val obj = jsonEvents.getJSONObject(i)
                    val oldCaseId = obj.optLong("caseId", 0L)
                    // A caseId with no entry in the map, such as one whose case was absent from
                    // the cases array, is kept unchanged.
                    val mappedCaseId = oldCaseIdToNewCaseId[oldCaseId] ?: oldCaseId
                    val eventDate = obj.optString("date", "")
                    val eventDesc = obj.optString("description", "")

                    // The check uses the already mapped case id, so an event is skipped only if
                    // the target case has one with the same date and description.
                    val isDuplicate = existingEvents.any {
                        it.caseId == mappedCaseId && it.date == eventDate && it.description == eventDesc
                    }

                    if (!isDuplicate) {
                        val event = CaseEvent(
                            id = 0L,
                            caseId = mappedCaseId,
                            date = eventDate,
                            description = eventDesc
                        )
                        caseDao.insertEvent(event)
                        // The list copy keeps id 0, which is harmless because only caseId, date
                        // and description are compared.
                        existingEvents.add(event)
                    }
                }
            }

            // Restore Attachments (Avoid duplicates)
            val existingAttachments = caseDao.getAllAttachmentsList().toMutableList()
            val jsonAttachments = jsonObject.optJSONArray("attachments")
            if (jsonAttachments != null) {
                for (i in 0 until jsonAttachments.length()) {
                    val obj = jsonAttachments.getJSONObject(i)
                    val oldCaseId = obj.optLong("caseId", 0L)
                    val mappedCaseId = oldCaseIdToNewCaseId[oldCaseId] ?: oldCaseId
                    val fileName = obj.optString("fileName", "")
                    val fileType = obj.optString("fileType", "")
                    val filePath = obj.optString("filePath", "")

                    // filePath is not part of the match, so an attachment with the same case, name
                    // and type is skipped even if its stored path differs.
                    val isDuplicate = existingAttachments.any {
                        it.caseId == mappedCaseId && it.fileName == fileName && it.fileType == fileType
                    }

                    if (!isDuplicate) {
                        val attach = CaseAttachment(
                            id = 0L,
                            caseId = mappedCaseId,
                            fileName = fileName,
                            filePath = filePath,
                            fileType = fileType,
                            createdAt = obj.optLong("createdAt", System.currentTimeMillis())
                        )
                        caseDao.insertAttachment(attach)
                        existingAttachments.add(attach)
                    }
                }
            }

            Log.d("BackupHelper", "Backup restored successfully!")
            true
        } catch (e: Exception) {
            Log.e("BackupHelper", "Error importing backup: ${e.message}", e)
            false
        }
    }

    fun hasBackupFile(context: Context): Boolean {
        // True if either a ZIP backup or a non-empty legacy JSON file exists.
        return FullBackupHelper.hasZipBackupFile(context) || hasLegacyJsonBackupFile(context)
    }

    fun getBackupFileDetails(context: Context): String {
        // Follows the same preference as importDataFromFile: ZIP details when that backup exists,
        // otherwise the legacy JSON file's details.
        return if (FullBackupHelper.hasZipBackupFile(context)) {
            FullBackupHelper.getBackupFileDetails(context)
        } else {
            getLegacyJsonBackupFileDetails(context)
        }
    }
}
