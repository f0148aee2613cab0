/*
 * Stands in for Bale's bot payment API (host tapi.bale.ai): POST /bot<token>/createInvoiceLink and
 * POST /bot<token>/inquireTransaction. Invoices are kept in memory and are never paid: an inquiry about a
 * known invoice answers "pending", an unknown one ok=false.
 */
package com.example.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object BaleStandIn : StandIn {
    private val HOSTS = setOf("tapi.bale.ai")
    /** invoice id -> amount in rials */
    val invoices = ConcurrentHashMap<String, Long>()
    private val ids = AtomicLong(5000)

    override fun reset() = invoices.clear()

    override fun register(server: StandInServer) {
        server.route("POST", "/bot", HOSTS) { call ->
            when (call.path.substringAfterLast('/')) {
                "createInvoiceLink" -> createInvoice(call)
                "inquireTransaction" -> inquire(call)
                else -> fail(call, 404, "Not Found")
            }
        }
    }

    private fun fail(call: Call, status: Int, description: String) =
        call.respond(status, buildJsonObject { put("ok", false); put("description", description) })

    private fun createInvoice(call: Call) {
        val body = call.jsonObject()
        val title = (body["title"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val payload = (body["payload"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val amount = (body["prices"] as? JsonArray)?.sumOf { ((it as? JsonObject)?.get("amount") as? JsonPrimitive)?.longOrNull ?: 0L } ?: 0L
        if (title.isBlank() || title.length > 32 || payload.isBlank() || payload.length > 128 || amount <= 0) {
            return fail(call, 400, "Bad Request: invalid invoice")
        }
        val id = ids.incrementAndGet().toString()
        invoices[id] = amount
        call.respond(200, buildJsonObject { put("ok", true); put("result", "invoice_id=$id") })
    }

    private fun inquire(call: Call) {
        val id = (call.jsonObject()["transaction_id"] as? JsonPrimitive)?.contentOrNull
        val amount = invoices[id] ?: return fail(call, 400, "Bad Request: transaction not found")
        call.respond(200, buildJsonObject {
            put("ok", true)
            put("result", buildJsonObject { put("status", "pending"); put("amount", amount); put("userID", 0) })
        })
    }
}
