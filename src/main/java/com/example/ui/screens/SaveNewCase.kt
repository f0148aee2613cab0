package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.CaseDao
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager

internal suspend fun saveNewCase(
    title: String,
    clientName: String,
    opposingParty: String,
    description: String,
    filingDate: String,
    status: String,
    caseNumber: String,
    courtBranch: String,
    courtAuthority: String,
    hearingDate: String,
    hearingTime: String,
    caseDao: CaseDao?,
    limitManager: SubscriptionLimitManager,
    context: Context,
    onCaseSaved: () -> Unit,
    existingCases: State<List<LegalCase>>,
    isSubmitting: MutableState<Boolean>,
    saveErrorBanner: MutableState<String?>
) {
    // Any exception from the insert, the limit call or onCaseSaved lands in the catch; a limit
    // failure happens after the case is already inserted.
    try {
        // Text fields are trimmed; dates, time and status are stored as given.
        val parsedCase = LegalCase(
            title = title.trim(),
            clientName = clientName.trim(),
            opposingParty = opposingParty.trim(),
            description = description.trim(),
            filingDate = filingDate,
            currentStatus = status,
            caseNumber = caseNumber.trim(),
            courtBranch = courtBranch.trim(),
            courtAuthority = courtAuthority.trim(),
            hearingDate = hearingDate,
            hearingTime = hearingTime
        )

        // The count of cases before this one, read before the insert adds it to the flow.
        val currentCaseCount = existingCases.value.size
        // A null caseDao skips the insert and yields 0, so the limit call gets a null itemKey.
        val caseId = caseDao?.insertCase(parsedCase) ?: 0L

        // Record the use of the case-management feature against the subscription limit
        limitManager.tryConsumeFeature(
            feature = RestrictedFeature.CASES_MANAGEMENT,
            itemKey = if (caseId > 0) "case_$caseId" else null,
            existingCount = currentCaseCount,
            false
        )

        // Show success state and notify the caller
        Toast.makeText(context, "پرونده با موفقیت ثبت شد", Toast.LENGTH_SHORT).show()
        // Reset on both paths before the caller is notified.
        isSubmitting.value = false
        onCaseSaved()
    } catch (e: Exception) {
        // On failure keep the entered data and show an error instead of calling onCaseSaved
        isSubmitting.value = false
        saveErrorBanner.value = "خطا در ذخیره\u200cسازی پرونده؛ اطلاعات شما حفظ شده است. لطفاً مجدداً تلاش کنید."
        Toast.makeText(
            context,
            "خطا در ثبت پرونده",
            Toast.LENGTH_SHORT
        ).show()
    }
}
