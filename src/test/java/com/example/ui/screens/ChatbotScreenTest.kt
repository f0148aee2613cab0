/*
 * Robolectric Compose tests drive the chat screen end to end: they type into the input, press
 * send, wait for the rows the screen writes through ChatDao, and then check the stored session,
 * the rendered text, the clipboard, the share chooser or the subscription prompt. The database and
 * SubscriptionLimitManager outlive a single test, so setUp empties sessions, messages, the
 * response cache and the limits before each one. Tests that need a paid plan call subscribe()
 * first, which installs a status override that tearDown removes again. Drawer tests seed sessions
 * directly through the DAO rather than through the screen.
 */
package com.example.ui.screens

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.data.AiResponseCacheManager
import com.example.data.AppDatabase
import com.example.data.ChatDao
import com.example.data.ChatMessageEntity
import com.example.data.ChatSession
import com.example.data.ChatSessionPreferences
import com.example.data.GroqClient
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionDto
import com.example.data.SubscriptionLimitManager
import com.example.data.SubscriptionStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs on SDK 35 with a 400 by 1600 dp display, so every test measures the screen at that size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h1600dp")
class ChatbotScreenTest {
    /**
     * The application context serves both the rule chain and the data singletons.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The server rule wraps the activity registration, which wraps the compose rule, so both are
     * in place before any content is set.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServerRule()).around(ComponentActivityRegistered(app)).around(composeRule)

    /**
     * Assigned in setUp before any test or helper reads it.
     */
    private lateinit var dao: ChatDao
    /**
     * A getter, so each read goes through getInstance again instead of holding a reference of its
     * own.
     */
    private val limits get() = SubscriptionLimitManager.getInstance(app)

    /**
     * runBlocking lets setUp call the suspending DAO methods and still return before the test
     * starts.
     */
    @Before
    fun setUp() = runBlocking {
        // Set on every run, before any screen is composed, because the client reads its context
        // from this static field.
        com.example.data.SupabaseClient.appContext = app
        dao = AppDatabase.getDatabase(app).chatDao()
        // For each session, its messages are deleted before the session itself.
        dao.getAllSessionsList().forEach { dao.deleteMessagesForSession(it.id); dao.deleteSession(it.id) }
        dao.getAllSessionsList().forEach { ChatSessionPreferences.removeSessionReferences(app, it.id) }
        AiResponseCacheManager.clearCache(app)
        // The counters and any open upgrade prompt are reset, so a prompt left by an earlier test
        // cannot satisfy a later paywall assertion.
        limits.clearAllLimits()
        limits.dismissUpgradePrompt()
    }

    @After
    fun tearDown() {
        // Without this reset the override would outlive the test, and later tests meant for a free
        // user would run as subscribed.
        limits.subscriptionStatusOverrideForTest = null
    }

    private fun subscribe() {
        // The end date lies far ahead, so the plan counts as running for the whole test.
        val sub = SubscriptionDto(user_id = "u1", plan_type = "1month", start_date = "2026-12-01T00:00:00Z", end_date = "2099-01-01T00:00:00Z")
        // The override is a lambda, so the manager gets a fresh Active status each time it reads
        // one.
        limits.subscriptionStatusOverrideForTest = { SubscriptionStatus.Active(sub, Long.MAX_VALUE, 30, "یک ماهه") }
    }

    /**
     * With no owner, the activity's own result registry is used; with an owner, every launcher
     * inside the screen goes through the given registry instead.
     */
    private fun showScreen(registryOwner: ActivityResultRegistryOwner? = null) = composeRule.setContent {
        if (registryOwner == null) ChatbotScreen()
        else CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) { ChatbotScreen() }
    }

    /**
     * Polls for up to 10 seconds; substring is passed through to the text matcher.
     */
    private fun waitForText(text: String, substring: Boolean = false) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun ask(question: String) {
        // Clearing first keeps a second question from being appended to the text of the first.
        composeRule.onNodeWithTag("chat_input").performTextClearance()
        composeRule.onNodeWithTag("chat_input").performTextInput(question)
        // The send button is found by its content description.
        composeRule.onNodeWithContentDescription("ارسال").performClick()
    }

    /** Waits until the session holds [count] messages, the last an answer, and returns them. */
    private fun awaitMessages(count: Int): List<ChatMessageEntity> {
        // Checking that the last row's role is model keeps it from returning while only the user's
        // message has been stored. For example, after a second question awaitMessages(4) returns
        // user, model, user, model.
        composeRule.waitUntil(15_000) {
            // The DAO call suspends, so each poll blocks on it inside the condition.
            runBlocking { dao.getAllMessagesList() }.let { it.size >= count && it.last().role == "model" }
        }
        return runBlocking { dao.getAllMessagesList() }
    }

    @Test
    fun askedQuestionIsAnsweredByStreamAndStoredInNewSession() {
        subscribe()
        showScreen()
        val question = "شرایط فسخ قرارداد اجاره چیست؟"
        ask(question)
        val (user, answer) = awaitMessages(2)
        val session = runBlocking { dao.getAllSessionsList() }.single()
        // The expected title is built by the same rule: a question longer than 30 characters
        // becomes its first 30 characters plus "...", and a shorter one stays as it is.
        assertEquals(if (question.length > 30) question.take(30) + "..." else question, session.title)
        // The question and the answer must belong to the one session.
        assertEquals(listOf(session.id, session.id), listOf(user.sessionId, answer.sessionId))
        assertEquals(question, user.text)
        // No model key is configured, so the gateway route answers.
        assertTrue(answer.text, answer.text.contains(question) && answer.text.endsWith("(openai)"))
        // The stored answer must also be rendered on screen.
        waitForText(answer.text)
    }

    @Test
    // Real image decoding, so the picture's size reaches the model.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun questionWithImageGoesToTheModelWithThePicture() {
        // Needs a paid plan, because a free user's send stops at the paywall.
        subscribe()
        // commit rather than apply, so the key is written before the screen reads the preferences.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("chat_gemini_keys", "test-key").commit()
        val picked = File(app.cacheDir, "contract.png")
        // A 40 by 30 PNG, whose size the answer is expected to echo back as 40×30.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // onLaunch answers at once with the file's Uri and starts no activity, so tapping the
        // attach button hands the picture straight back.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(picked))
            }
        }
        showScreen(object : ActivityResultRegistryOwner { override val activityResultRegistry = registry })
        composeRule.onNodeWithContentDescription("افزودن عکس یا سند").performClick()
        // The preview of the picked picture must show before the question is sent.
        composeRule.onNodeWithContentDescription("عکس انتخاب‌شده").assertExists()
        ask("این قرارداد را بررسی کن")
        val (user, answer) = awaitMessages(2)
        // The stored imageUri is a file Uri, so its path names the copy that the screen kept.
        val stored = File(Uri.parse(user.imageUri).path!!)
        // The copy sits in a chat_attachments directory and has the same bytes as the picked file,
        // so the message points to a copy and not to the picked file itself.
        assertEquals("chat_attachments", stored.parentFile!!.name)
        assertTrue(stored.readBytes().contentEquals(picked.readBytes()))
        // An image sends the question to the pro model first, and the picture reaches it.
        assertTrue(answer.text, answer.text.contains("40×30") && answer.text.endsWith("(gemini-3.1-pro-preview)"))
    }

    @Test
    fun sameQuestionAgainIsAnsweredFromTheCache() {
        // Both questions go into one session, so the second answer is the fourth message.
        subscribe()
        showScreen()
        val question = "مراحل طرح شکواییه کیفری در دادسرا چیست؟"
        ask(question)
        val first = awaitMessages(2)[1]
        ask(question)
        // Index 3 is the second answer, the last of user, model, user, model.
        val second = awaitMessages(4)[3]
        // A fresh answer would mention the earlier question; the cached one is the first answer itself.
        assertEquals(first.text, second.text)
        waitForText("پاسخ فوری از حافظه هوشمند")
        // Exactly one node carries the cache label, so only the second answer is marked as coming
        // from the cache.
        assertEquals(1, composeRule.onAllNodesWithText("پاسخ فوری از حافظه هوشمند").fetchSemanticsNodes().size)
    }

    @Test
    fun freeUsersSendShowsThePaywallAndCallsNoModel() {
        showScreen()
        ask("آیا چک برگشتی قابل پیگیری کیفری است؟")
        // waitForIdle stands in for waitUntil because the expected outcome is that nothing
        // appears.
        composeRule.waitForIdle()
        assertEquals(RestrictedFeature.AI_ASSISTANT, limits.activeLimitPrompt.value)
        // Neither a session nor a message may be written when the send is refused.
        assertTrue(runBlocking { dao.getAllSessionsList() }.isEmpty())
        assertTrue(runBlocking { dao.getAllMessagesList() }.isEmpty())
    }

    /**
     * Roles alternate by index, even for user and odd for model, and createdAt is 1000 plus the
     * index, so the stored order is fixed: three texts give user, model, user.
     */
    private fun insertSession(title: String, vararg texts: String): ChatSession = runBlocking {
        val id = dao.insertSession(ChatSession(title = title))
        texts.forEachIndexed { i, t ->
            dao.insertMessage(ChatMessageEntity(sessionId = id, role = if (i % 2 == 0) "user" else "model", text = t, createdAt = 1_000L + i))
        }
        // The returned session is built from the new id and the given title, not read back from
        // the DAO.
        ChatSession(id, title)
    }

    /**
     * Opens the history drawer and waits for its search field's placeholder, which shows that the
     * drawer has composed.
     */
    private fun openDrawer() {
        composeRule.onNodeWithContentDescription("تاریخچه گفتگوها").performClick()
        waitForText("جستجو در گفتگوها")
    }

    /**
     * The rename helper gets a fresh state holding the session, as the dialog would supply one.
     */
    private suspend fun renameChatSessionForTest(dao: ChatDao, session: ChatSession, title: String) =
        com.example.ui.components.renameSession(dao, session, title, androidx.compose.runtime.mutableStateOf(session))

    /**
     * Several sessions share the same options description, so the match is narrowed to the button
     * whose parent carries the title.
     */
    private fun menuOf(title: String) =
        composeRule.onNode(hasContentDescription("گزینه‌های گفتگو") and hasParent(hasText(title)))

    @Test
    fun drawerFindsRenamesPinsAndDeletesASession() {
        val lease = insertSession("اجاره", "سوال درباره ودیعه مسکن", "پاسخ درباره ودیعه")
        insertSession("ارث", "تقسیم ترکه میان وراث", "پاسخ ترکه")
        showScreen()
        openDrawer()
        waitForText("ارث")

        // The rename dialog's text field keeps Compose from idling under Robolectric, so its save action runs directly.
        runBlocking { renameChatSessionForTest(dao, lease, "ودیعه مسکن") }
        // The drawer must show the new title once the rename has been stored.
        waitForText("ودیعه مسکن")

        // A word of the messages finds the session ("ترکه" is in no title).
        composeRule.onNodeWithTag("chat_session_search").performTextInput("ترکه")
        // The renamed session has to disappear from the filtered list before the other one is
        // checked.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("ودیعه مسکن").fetchSemanticsNodes().isEmpty() }
        waitForText("ارث")
        composeRule.onNodeWithTag("chat_session_search").performTextClearance()
        // Clearing the query brings every session back.
        waitForText("ودیعه مسکن")

        menuOf("ودیعه مسکن").performClick()
        composeRule.onNodeWithText("سنجاق کردن").performClick()
        // The pin is recorded in the shared preferences state, and the pinned icon must appear in
        // the drawer.
        assertTrue(lease.id in ChatSessionPreferences.pinnedSessions.value)
        composeRule.onNodeWithContentDescription("سنجاق‌شده").assertExists()

        menuOf("ودیعه مسکن").performClick()
        // This click hits the menu entry; the second click on the same label below hits the
        // dialog's confirm button.
        composeRule.onNodeWithText("حذف").performClick()
        // The menu has closed; the dialog's confirm button is the one "حذف" left.
        composeRule.onNodeWithText("حذف گفتگو").assertExists()
        composeRule.onNodeWithText("حذف").performClick()
        // Deleting also forgets the pin.
        composeRule.waitUntil(5_000) { lease.id !in ChatSessionPreferences.pinnedSessions.value }
        // The session row and all of its messages must be gone.
        assertTrue(runBlocking { dao.getAllSessionsList() }.none { it.id == lease.id })
        assertTrue(runBlocking { dao.getMessagesListForSession(lease.id) }.isEmpty())
    }

    @Test
    fun answerIsCopiedAndShared() {
        insertSession("ضمانت", "ضامن چه مسئولیتی دارد؟", "ضامن در برابر طلبکار مسئولیت تضامنی دارد.")
        showScreen()
        openDrawer()
        // Selecting the seeded session in the drawer loads its messages into the chat.
        composeRule.onNodeWithText("ضمانت").performClick()
        waitForText("ضامن در برابر طلبکار مسئولیت تضامنی دارد.")

        composeRule.onNodeWithContentDescription("کپی متن").performClick()
        // Read straight from the system clipboard service.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        assertEquals("ضامن در برابر طلبکار مسئولیت تضامنی دارد.", clip!!.getItemAt(0).text.toString())

        composeRule.onNodeWithContentDescription("اشتراک‌گذاری").performClick()
        // Sharing starts a chooser, which Robolectric records as the next started activity instead
        // of showing it.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent is wrapped inside the chooser and carries the answer as its text extra.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("ضامن در برابر طلبکار مسئولیت تضامنی دارد.", send.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(limits.activeLimitPrompt.value)
    }

    @Test
    fun aStreamingAnswerShowsAllTheTextThatHasArrived() {
        val streamed = mutableStateOf("طبق ماده ۱۰")
        // The text comes from a mutable state, so changing the value recomposes the card with the
        // longer text.
        composeRule.setContent { AssistantMessageCard(GroqClient.ChatMessage("model", streamed.value), false, true, false, {}, {}, {}) }
        composeRule.onNodeWithText("طبق ماده ۱۰").assertExists()
        streamed.value = "طبق ماده ۱۰ قانون مدنی قرارداد نافذ است."
        // The whole new text must be shown, not only what was on screen before the update.
        composeRule.onNodeWithText("طبق ماده ۱۰ قانون مدنی قرارداد نافذ است.").assertExists()
    }
}
