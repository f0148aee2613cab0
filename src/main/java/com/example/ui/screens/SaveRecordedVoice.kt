/*
 * Stores a recorded audio file as a case attachment titled with the trimmed name input. It then
 * hides the recorder panel, clears the recording states and shows a toast, and it does not change
 * any naming dialog state.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.data.CaseAttachment
import com.example.data.CaseDao
import com.example.data.LegalCase
import java.io.File

suspend fun saveRecordedVoice(
    legalCase: LegalCase,
    file: File,
    caseDao: CaseDao?,
    context: Context,
    recordedVoiceNameInput: MutableState<String>,
    showVoiceRecorderPanel: MutableState<Boolean>,
    audioFileRecorded: MutableState<File?>,
    recordingDurationSec: MutableState<Int>
) {
    // A blank input gives an empty title, and nothing here rejects it.
    val title = recordedVoiceNameInput.value.trim()
    val attachment = CaseAttachment(
        caseId = legalCase.id,
        fileName = title,
        filePath = file.absolutePath,
        fileType = "audio"
    )
    caseDao?.insertAttachment(attachment)
    showVoiceRecorderPanel.value = false
    audioFileRecorded.value = null
    recordedVoiceNameInput.value = ""
    recordingDurationSec.value = 0
    Toast.makeText(context, "صدا ذخیره شد", Toast.LENGTH_SHORT).show()
}
