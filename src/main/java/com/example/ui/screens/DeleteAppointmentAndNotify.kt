/*
 * Cancels an appointment's scheduled notification by its id, deletes the row through the DAO when
 * one is given, then shows a confirmation toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.data.Appointment
import com.example.data.AppointmentDao
import com.example.util.NotificationHelper

suspend fun deleteAppointmentAndNotify(
    context: Context,
    appointment: Appointment,
    appointmentDao: AppointmentDao?
) {
    NotificationHelper.cancelNotification(context, appointment.id)
    appointmentDao?.deleteAppointment(appointment)
    Toast.makeText(context, "قرار ملاقات حذف شد", Toast.LENGTH_SHORT).show()
}
