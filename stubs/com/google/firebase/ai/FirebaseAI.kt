// Stand-in for Firebase AI Logic (com.google.firebase:firebase-ai, not on Maven Central): Firebase.ai(backend),
// FirebaseAI.generativeModel, GenerativeModel.startChat and Chat.sendMessageStream, with just the members the app
// calls. No model service is reachable, so the "model" here composes its reply from the chat it is given.
package com.google.firebase.ai

import com.example.stubs.AiGatewayStandIn
import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.content
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI(backend)

class FirebaseAI internal constructor(val backend: GenerativeBackend) {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(modelName, generationConfig, systemInstruction)
}

class GenerativeModel internal constructor(
    val modelName: String,
    val generationConfig: GenerationConfig?,
    val systemInstruction: Content?,
) {
    fun startChat(history: List<Content> = emptyList()): Chat = Chat(this, history.toMutableList())
}

/** A chat keeps its history; each answered message and its reply are added to it. */
class Chat internal constructor(private val model: GenerativeModel, val history: MutableList<Content>) {
    fun sendMessageStream(prompt: Content): Flow<GenerateContentResponse> = flow {
        val reply = composeReply(prompt)
        // The reply arrives in a few pieces, each a run of whole words.
        val words = reply.split(' ')
        val per = (words.size + 3) / 4
        for (piece in words.chunked(per.coerceAtLeast(1))) {
            delay(20)
            emit(GenerateContentResponse(piece.joinToString(" ", postfix = " ")))
        }
        history.add(prompt)
        history.add(content(role = "model") { text(reply) })
    }

    private fun composeReply(prompt: Content): String {
        val question = prompt.parts.filterIsInstance<Content.TextPart>().joinToString(" ") { it.text }.trim()
        val images = prompt.parts.filterIsInstance<Content.ImagePart>().map { it.image }
        val earlier = history.filter { it.role == "user" }
            .flatMap { turn -> turn.parts.filterIsInstance<Content.TextPart>().map { it.text } }
        return buildString {
            append(AiGatewayStandIn.replyOpening(question))
            for (img in images) append(" تصویر ").append(img.width).append('×').append(img.height).append(" بررسی شد.")
            if (earlier.isNotEmpty()) append(" در ادامه ").append(earlier.size).append(" پرسش پیشین: «")
                .append(earlier.last().take(60)).append("».")
            append(" (").append(model.modelName).append(')')
        }
    }
}
