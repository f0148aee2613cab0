/*
 * Sends a fixed two-message history and a new prompt through GroqClient.getLegalResponse and
 * identifies the route from the reply: a model suffix, a gateway suffix, the fixed network
 * message, or a leading 🌐 for an online-search question asked offline. Each test picks the route
 * by writing the key list and the enabled flag into "app_prefs" first. setUp clears the AI
 * response cache, so an answer stored by one test cannot be returned in another.
 */
package com.example.data

import android.content.Context
import android.net.ConnectivityManager
import com.example.StandInServerRule
import com.example.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The routes GroqClient.getLegalResponse takes: model library, gateway, and the fixed texts when neither can answer. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatRoutingTest {
    @get:Rule
    val server = StandInServerRule()

    private val history = listOf(
        GroqClient.ChatMessage("user", "مهلت تجدیدنظرخواهی چقدر است؟"),
        GroqClient.ChatMessage("model", "بیست روز برای اشخاص مقیم ایران."),
    )

    @Before
    fun setUp() {
        SupabaseClient.appContext = appContext()
        AiResponseCacheManager.clearCache(appContext())
    }

    /**
     * commit writes synchronously, so the settings are saved before ask reads them; passing null
     * for keys removes the stored key list.
     */
    private fun settings(keys: String?, enabled: Boolean = true) {
        appContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putString("chat_gemini_keys", keys).putBoolean("chat_gemini_enabled", enabled).commit()
    }

    private fun ask(prompt: String, partials: MutableList<String> = mutableListOf()) = runBlocking {
        GroqClient.getLegalResponse(appContext(), history, prompt, onPartialResponse = { partials += it })
    }

    @Test
    fun withAKeyTheModelStreamsAnAnswerThatKnowsTheHistory() {
        settings(keys = "test-key")
        val partials = mutableListOf<String>()
        val reply = ask("مهلت فرجام‌خواهی چطور؟", partials)
        // The reply has to contain text from the history's model turn, which shows that the
        // history reached the model.
        assertTrue(reply, reply.endsWith("(gemini-3-flash-preview)") && reply.contains("مهلت تجدیدنظرخواهی"))
        // More than one partial callback means the answer arrived in pieces, and the last piece,
        // once trimmed, is the whole reply.
        assertTrue(partials.size > 1)
        assertEquals(reply, partials.last().trim())
    }

    @Test
    fun withTheModelSwitchedOffTheGatewayAnswers() {
        settings(keys = "test-key", enabled = false)
        val reply = ask("مهلت واخواهی از حکم غیابی چقدر است؟")
        assertTrue(reply, reply.endsWith("(openai)") && reply.contains("مهلت واخواهی"))
    }

    @Test
    fun whenNoRouteAnswersTheConnectionErrorIsReturned() {
        settings(keys = null)
        // Stopping the server right after the rule started it leaves neither route with anything
        // to reach.
        StandInServer.stop()
        assertEquals(GroqClient.NETWORK_ERROR_MESSAGE, ask("مهلت اعتراض ثالث چقدر است؟"))
    }

    @Test
    fun offlineAnOnlineSearchQuestionIsNotSent() {
        settings(keys = "test-key")
        // A null active network makes the connectivity check report the device as offline.
        shadowOf(appContext().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val reply = ask("آخرین اخبار تغییر قانون تجارت امروز چیست؟")
        assertTrue(reply, reply.startsWith("🌐"))
    }
}
