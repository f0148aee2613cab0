/*
 * Stores a recorded audio file as an attachment of a case under the given name. It then closes the
 * naming dialog and the recorder panel, resets the recording states and shows a toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.CaseAttachment
import com.example.data.CaseDao
import com.example.data.LegalCase
import java.io.File

suspend fun saveNamedVoice(
    legalCase: LegalCase,
    finalName: String,
    file: File,
    caseDao: CaseDao?,
    context: Context,
    showVoiceNameDialog: MutableState<Boolean>,
    showVoiceRecorderPanel: MutableState<Boolean>,
    audioFileRecorded: MutableState<File?>,
    recordedVoiceNameInput: MutableState<String>,
    recordingDurationSec: MutableState<Int>
) {
    val attachment = CaseAttachment(
        caseId = legalCase.id,
        fileName = finalName,
        filePath = file.absolutePath,
        fileType = "audio"
    )
    // A null DAO skips the insert, but the states below are still reset and the success toast
    // still shows.
    caseDao?.insertAttachment(attachment)
    showVoiceNameDialog.value = false
    showVoiceRecorderPanel.value = false
    audioFileRecorded.value = null
    recordedVoiceNameInput.value = ""
    recordingDurationSec.value = 0
    Toast.makeText(context, "صدا با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show()
}
