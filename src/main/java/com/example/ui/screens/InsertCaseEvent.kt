/*
 * Inserts the event, then closes the add-event dialog and clears its inputs; the reset happens
 * even when the DAO is null.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.CaseDao
import com.example.data.CaseEvent

suspend fun insertCaseEvent(
    dao: CaseDao?,
    newEvent: CaseEvent,
    showAddEventDialog: MutableState<Boolean>,
    eventDateInput: MutableState<String>,
    eventDescriptionInput: MutableState<String>
) {
    dao?.insertEvent(newEvent)
    showAddEventDialog.value = false
    eventDateInput.value = ""
    eventDescriptionInput.value = ""
}
