/*
 * Reads and writes GoogleSheetsResponse by hand with Moshi's streaming API. fromJson walks one
 * object, matching known names by index through the precomputed options, and toJson writes the
 * four fields in a fixed order.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** The adapter Moshi looks up for @JsonClass(generateAdapter = true) (no code generator runs here). */
class GoogleSheetsResponseJsonAdapter(@Suppress("UNUSED_PARAMETER") moshi: Moshi) : JsonAdapter<GoogleSheetsResponse>() {
    /**
     * The index order fixes the when branches below: 0 success, 1 status, 2 message, 3 fullName.
     */
    private val names = JsonReader.Options.of("success", "status", "message", "fullName")

    override fun fromJson(reader: JsonReader): GoogleSheetsResponse {
        var success: Boolean? = null
        var status: String? = null
        var message: String? = null
        var fullName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            val index = reader.selectName(names)
            // Unknown names are skipped along with their values, and explicit nulls are consumed.
            // Both leave the field null, so {"success":true,"x":1,"status":null} gives success
            // true and three nulls.
            if (index == -1) { reader.skipName(); reader.skipValue(); continue }
            if (reader.peek() == JsonReader.Token.NULL) { reader.nextNull<Any>(); continue }
            when (index) {
                0 -> success = reader.nextBoolean()
                1 -> status = reader.nextString()
                2 -> message = reader.nextString()
                3 -> fullName = reader.nextString()
            }
        }
        reader.endObject()
        return GoogleSheetsResponse(success, status, message, fullName)
    }

    override fun toJson(writer: JsonWriter, value: GoogleSheetsResponse?) {
        if (value == null) { writer.nullValue(); return }
        writer.beginObject()
        writer.name("success").value(value.success)
        writer.name("status").value(value.status)
        writer.name("message").value(value.message)
        writer.name("fullName").value(value.fullName)
        writer.endObject()
    }
}
