/*
 * Moshi model of the web app's JSON reply; every field is nullable and defaults to null, so absent
 * keys still parse.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoogleSheetsResponse(
    @Json(name = "success") val success: Boolean? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "fullName") val fullName: String? = null
)
