package com.example.data

/** Fixed assistant texts; callers add the ⚖️ «» framing themselves. */
object AssistantText {
    const val CONNECTION_ERROR = "ارتباط با سرور هوش مصنوعی برقرار نشد. لطفاً اتصال اینترنت خود را بررسی کرده و دوباره تلاش کنید."
}
