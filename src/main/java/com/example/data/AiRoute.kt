package com.example.data

/** The route a chat reply came by: the model library (GEMINI) or the gateway route (GROQ). */
enum class AiRoute { GEMINI, GROQ }
