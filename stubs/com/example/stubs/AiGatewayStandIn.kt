/*
 * Stands in for the AI gateway endpoints that IranVpnFreeAiClient calls: the OpenAI-compatible chat endpoint
 * (POST https://text.pollinations.ai/openai, SSE "data: {...}" ... "data: [DONE]" when stream is true), the direct
 * endpoint (POST https://text.pollinations.ai/, plain text) and the domestic relay
 * (POST https://relay.example/wp-json/exampleapp/v1/ai-chat, {"reply": ...}). No model is reachable here: the reply
 * is composed from the request's own messages (last user turn, earlier turns, attached images).
 */
package com.example.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object AiGatewayStandIn : StandIn {
    private val GATEWAY_HOSTS = setOf("text.pollinations.ai")

    override fun register(server: StandInServer) {
        server.route("POST", "/openai", GATEWAY_HOSTS) { call ->
            val req = call.jsonObject()
            val model = req["model"]?.jsonPrimitive?.content ?: "openai"
            val reply = compose(req["messages"] as? JsonArray, model)
            if (req["stream"]?.jsonPrimitive?.content == "true") {
                val sse = buildString {
                    for (piece in pieces(reply)) {
                        val chunk = buildJsonObject {
                            putJsonArray("choices") { add(buildJsonObject { putJsonObject("delta") { put("content", piece) } }) }
                        }
                        append("data: ").append(chunk).append("\n\n")
                    }
                    append("data: [DONE]\n\n")
                }
                call.respond(200, sse, "text/event-stream")
            } else {
                call.respond(200, buildJsonObject {
                    putJsonArray("choices") { add(buildJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", reply) } }) }
                })
            }
        }
        server.route("POST", "/", GATEWAY_HOSTS) { call ->
            val req = call.jsonObject()
            call.respond(200, compose(req["messages"] as? JsonArray, req["model"]?.jsonPrimitive?.content ?: "openai"), "text/plain")
        }
        server.route("POST", "/wp-json/exampleapp/v1/ai-chat", setOf("relay.example")) { call ->
            val req = call.jsonObject()
            call.respond(200, buildJsonObject { put("reply", compose(req["messages"] as? JsonArray, "relay")) })
        }
    }

    /** Whole words, in about four pieces, each but the last keeping a trailing space. */
    private fun pieces(text: String): List<String> {
        val chunks = text.split(' ').let { w -> w.chunked(((w.size + 3) / 4).coerceAtLeast(1)) }
        return chunks.mapIndexed { i, w -> w.joinToString(" ") + if (i < chunks.lastIndex) " " else "" }
    }

    private fun textOf(content: Any?): String = when (content) {
        is JsonPrimitive -> content.content
        is JsonArray -> content.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.content }.joinToString(" ")
        else -> ""
    }

    /** The reply's first sentence, shared with the Firebase AI stand-in: the question and its longest distinct words. */
    internal fun replyOpening(question: String): String {
        val terms = question.split(Regex("[\\s\\p{Punct}،؟؛«»]+")).filter { it.length > 2 }.distinct()
            .sortedByDescending { it.length }.take(4)
        return buildString {
            append("پاسخ به «").append(question.take(200)).append("»")
            if (terms.isNotEmpty()) append(" درباره ").append(terms.joinToString("، "))
            append('.')
        }
    }

    private fun compose(messages: JsonArray?, model: String): String {
        val turns = messages.orEmpty().mapNotNull { it as? JsonObject }
        val users = turns.filter { it["role"]?.jsonPrimitive?.content == "user" }
        val last = users.lastOrNull()
        val question = textOf(last?.get("content")).trim()
        val images = (last?.get("content") as? JsonArray)?.count { (it as? JsonObject)?.get("type")?.jsonPrimitive?.content == "image_url" } ?: 0
        return buildString {
            append(replyOpening(question))
            if (images > 0) append(" ").append(images).append(" تصویر پیوست بررسی شد.")
            if (users.size > 1) append(" در ادامه ").append(users.size - 1).append(" پرسش پیشین: «")
                .append(textOf(users[users.size - 2]["content"]).take(60)).append("».")
            append(" (").append(model).append(')')
        }
    }
}
