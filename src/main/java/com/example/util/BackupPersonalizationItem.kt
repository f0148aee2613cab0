/*
 * Flat personalization record with a default for every property; only zipProfilePhotoEntry is
 * nullable and defaults to null, while the other fields default to empty strings or false.
 */
package com.example.util

data class BackupPersonalizationItem(
    val nickname: String = "",
    val occupation: String = "",
    val moreAboutYou: String = "",
    val customInstructions: String = "",
    val adliranNationalCode: String = "",
    val adliranPassword: String = "",
    val adliranMobileNumber: String = "",
    val adliranRemember: Boolean = false,
    val zipProfilePhotoEntry: String? = null
)
