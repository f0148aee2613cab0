package com.example.util

/**
 * مدل پشتیبان‌گیری کامل (کتابخانه + گزارشات + تنظیمات)
 */
data class FullBackupManifest(
    val version: Int = 2,
    val createdAt: Long = System.currentTimeMillis(),
    val books: List<BackupBookItem> = emptyList(),
    val articles: List<BackupArticleItem> = emptyList(),
    val lawArticles: List<BackupLawArticleItem> = emptyList(),
    val cases: List<BackupCaseItem> = emptyList(),
    val appointments: List<BackupAppointmentItem> = emptyList(),
    val chatSessions: List<BackupChatSessionItem> = emptyList(),
    val scannedDocuments: List<BackupScannedDocumentItem> = emptyList(),
    val personalization: BackupPersonalizationItem? = null
)
