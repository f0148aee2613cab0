/*
 * Deletes the given case event by its id; a null DAO skips it.
 */
package com.example.ui.screens

import com.example.data.CaseDao
import com.example.data.CaseEvent

suspend fun deleteCaseEvent(caseDao: CaseDao?, event: CaseEvent) {
    caseDao?.deleteEventById(event.id)
}
