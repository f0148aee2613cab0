/*
 * Stands in for the Google Sheets web app (host script.google.com, POST /macros/s/<id>/exec) that mirrors
 * registrations: form fields action=register (fullName, phoneNumber, email, password, userId, profilePicture) and
 * action=login (email, password), answered as the Apps Script in GoogleSheetsClient does. Rows live in memory.
 */
package com.example.stubs

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object GoogleSheetsStandIn : StandIn {
    /** One sheet row per registered email (lower case): the form fields as sent. */
    val rows = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()

    override fun reset() = rows.clear()

    override fun register(server: StandInServer) {
        server.route("POST", "/macros/s", setOf("script.google.com")) { call ->
            val p = call.form().ifEmpty { call.jsonObject().mapValues { (it.value as? JsonPrimitive)?.content ?: "" } }
            val email = p["email"].orEmpty().lowercase()
            val reply = when (p["action"]) {
                "register" -> if (rows.putIfAbsent(email, p) != null) errorReply("User already exists") else buildJsonObject { put("status", "success") }
                "login" -> rows[email]?.takeIf { it["password"] == p["password"] }
                    ?.let { buildJsonObject { put("success", true); put("status", "success"); put("fullName", it["fullName"]) } }
                    ?: buildJsonObject { put("success", false); put("status", "error"); put("message", "Invalid credentials") }
                else -> errorReply("Unknown action")
            }
            call.respond(200, reply)
        }
    }

    private fun errorReply(message: String) = buildJsonObject { put("status", "error"); put("message", message) }
}
