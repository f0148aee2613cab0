/*
 * Serializable profile whose name and phone default to null when missing.
 */
package com.example.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDto(
    val id: String,
    val full_name: String? = null,
    val phone: String? = null
)
