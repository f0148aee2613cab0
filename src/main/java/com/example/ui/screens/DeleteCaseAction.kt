/*
 * Click handler that launches deletion of one case by id on the given coroutine scope, then shows
 * a short toast using the context.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.data.CaseDao
import com.example.data.LegalCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCaseAction(
    private val coroutineScope: CoroutineScope,
    private val caseDao: CaseDao?,
    private val legalCase: LegalCase,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // With a null caseDao the safe call makes no delete.
            caseDao?.deleteCaseById(legalCase.id)
            Toast.makeText(context, "پرونده حذف شد", Toast.LENGTH_SHORT).show()
        }
    }
}
