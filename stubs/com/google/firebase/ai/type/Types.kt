// Stand-in for the types of Firebase AI Logic (com.google.firebase:firebase-ai, not on Maven Central) that the app
// uses: Content and its builder, GenerationConfig/ThinkingConfig builders, GenerativeBackend, ThinkingLevel and
// GenerateContentResponse.
package com.google.firebase.ai.type

import android.graphics.Bitmap

class Content(val role: String?, val parts: List<Part>) {
    sealed interface Part
    class TextPart(val text: String) : Part
    class ImagePart(val image: Bitmap) : Part

    class Builder {
        var role: String? = "user"
        private val parts = mutableListOf<Part>()
        fun text(text: String): Builder = apply { parts.add(TextPart(text)) }
        fun image(image: Bitmap): Builder = apply { parts.add(ImagePart(image)) }
        fun build(): Content = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content.Builder().apply { this.role = role }.apply(init).build()

/**
 * The response here is only the text it is built with, whereas the library's response carries
 * candidates and derives its text from them.
 */
class GenerateContentResponse(val text: String?)

class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI(): GenerativeBackend = GenerativeBackend("googleAI")
    }
}

enum class ThinkingLevel { MINIMAL, LOW, MEDIUM, HIGH }

class ThinkingConfig(val thinkingLevel: ThinkingLevel?) {
    class Builder {
        var thinkingLevel: ThinkingLevel? = null
    }
}

fun thinkingConfig(init: ThinkingConfig.Builder.() -> Unit): ThinkingConfig =
    ThinkingConfig.Builder().apply(init).let { ThinkingConfig(it.thinkingLevel) }

class GenerationConfig(val temperature: Float?, val thinkingConfig: ThinkingConfig?) {
    class Builder {
        var temperature: Float? = null
        var thinkingConfig: ThinkingConfig? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).let { GenerationConfig(it.temperature, it.thinkingConfig) }
