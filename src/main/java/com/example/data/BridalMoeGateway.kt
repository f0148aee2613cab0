package com.example.data


/** The gateway route: hands the prompt to the VPN-free gateway client and returns its whole reply ("" if none). */
object BridalMoeGateway {
    suspend fun routePromptToGemini(
        prompt: String,
        history: List<Map<String, String?>>,
        systemInstructionText: String,
        promptImageBase64: String?,
    ): String {
        val context = SupabaseClient.appContext
        val turns = history.map { GroqClient.ChatMessage(it["role"] ?: "user", it["text"].orEmpty(), it["imageUrl"]) }
        val images = listOfNotNull(promptImageBase64?.takeIf { it.isNotBlank() })
        return tryVpnFreeGateway(
            systemInstructionText, turns, prompt, images, {}, context, promptImageBase64, null,
            UserProfileManager(context).getSystemPromptExtra(),
        ).orEmpty()
    }
}
