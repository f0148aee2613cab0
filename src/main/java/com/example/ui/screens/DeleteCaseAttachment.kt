/*
 * Deletes an attachment's row by its id; a null DAO makes this a no-op.
 */
package com.example.ui.screens

import com.example.data.CaseAttachment
import com.example.data.CaseDao

suspend fun deleteCaseAttachment(
    dao: CaseDao?,
    attachment: CaseAttachment
) {
    dao?.deleteAttachmentById(attachment.id)
}
