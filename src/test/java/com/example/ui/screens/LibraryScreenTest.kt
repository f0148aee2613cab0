/*
 * Robolectric tests for the library screen cover law-article search, the category and favourites
 * filters, notes, adding articles, importing a PDF, adding a text book, and the free-tier limits
 * on favourites and books. Before each test a fresh Room instance is forced by clearing the
 * database singleton, and the limits are cleared. Data goes in directly through the DAOs, and the
 * screen is then driven through text fields chosen by index and through visible labels. showScreen
 * replaces the activity result registry, so the file picker returns pickedUri at once. The wait
 * helpers poll the unmerged semantics tree or scroll the list, because rows arrive from the
 * database asynchronously.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.Book
import com.example.data.LawArticle
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    /**
     * A getter, so the context is fetched on each read.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The activity is registered before the compose rule starts it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered(ctx)).around(compose)

    /**
     * Calls getDatabase on each read, so after the reset in freshDatabaseAndQuota the next read
     * builds a new instance.
     */
    private val db get() = AppDatabase.getDatabase(ctx)
    private val limits get() = SubscriptionLimitManager.getInstance(ctx)
    /**
     * Stays null unless a test sets it; the picker passes on whatever value it holds.
     */
    private var pickedUri: Uri? = null

    @Before
    fun freshDatabaseAndQuota() {
        // A new database file in this test's own app directory, so no rows of another test remain.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        limits.clearAllLimits()
        // Closes any prompt left open, so each paywall assertion sees only its own prompt.
        limits.dismissUpgradePrompt()
    }

    /** Shows the screen; the system file picker answers with [pickedUri]. */
    private fun showScreen() {
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // Answers the launch at once, without starting an activity.
                    dispatchResult(requestCode, pickedUri)
                }
            }
        }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { LibraryScreen() } }
    }

    /**
     * Every article is tagged user_added, replacing its own tags, and the row ids come back in
     * argument order.
     */
    private fun insert(vararg articles: LawArticle): List<Long> = runBlocking { articles.map { db.lawDao().insertArticle(it.copy(tags = "user_added")) } }

    private fun article(law: String, number: String, content: String, category: String = "حقوقی") =
        LawArticle(lawTitle = law, category = category, articleNumber = number, content = content)

    /**
     * Searching the unmerged tree finds text inside merged cards; the timeout is 15 seconds unless
     * given.
     */
    private fun waitFor(text: String, timeout: Long = 15_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the list holds an item with [text] and scrolls it into view. */
    private fun waitForInList(text: String) = compose.waitUntil(15_000) {
        // Scrolls the first scrollable node to the item; a failed scroll only means that the poll
        // tries again.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Picks by position among all editable fields in tree order; index 0 is the search field, and
     * dialog fields follow it.
     */
    private fun textField(index: Int = 0): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]

    /** The action button (by its description) on the card whose heading is [heading]. */
    private fun cardButton(heading: String, description: String) = compose.onNode(
        hasClickAction() and hasAnyChild(hasContentDescription(description)) and hasAnySibling(hasText(heading)),
        useUnmergedTree = true
    )

    private fun search(query: String) {
        // Types without clearing, so each test searches only once.
        textField().performTextInput(query)
    }

    @Test
    fun searchesLawsAndOpensTheArticleDetail() {
        // Only the first article contains the searched word.
        insert(article("قانون آزمون", "ماده ۱", "متن ماده درباره زعفران کاری است"), article("قانون آزمون", "ماده ۲", "متنی بی‌ربط"))
        showScreen()
        search("زعفران")
        waitForInList("قانون آزمون • ماده ۱")
        // The second article has to leave the list after the search.
        waitGone("قانون آزمون • ماده ۲")
        compose.onNodeWithText("قانون آزمون • ماده ۱", useUnmergedTree = true).performClick()
        // The copy label shows that the detail view has opened.
        waitFor("کپی متن")
        compose.onNodeWithText("بستن").performClick()
        waitGone("کپی متن")
    }

    @Test
    fun filtersByCategoryAndByFavourites() {
        // Two articles share one category, and the third of them is made a favourite before the
        // screen opens.
        val ids = insert(
            article("قانون صنوبر", "ماده ۱", "صنوبر نخست", category = "دسته صنوبر"),
            article("قانون صنوبر", "ماده ۲", "صنوبر دوم", category = "دسته دیگر"),
            article("قانون صنوبر", "ماده ۳", "صنوبر سوم", category = "دسته صنوبر")
        )
        runBlocking { db.lawDao().toggleFavorite(ids[2], true) }
        showScreen()
        search("صنوبر")
        // Waiting for the second article shows that the unfiltered results have loaded.
        waitForInList("قانون صنوبر • ماده ۲")
        compose.onNodeWithText("دسته‌بندی: همه").performClick()
        compose.onNodeWithText("دسته صنوبر").performClick()
        // Choosing the category removes the second article, which is in the other category.
        waitGone("قانون صنوبر • ماده ۲")
        waitForInList("قانون صنوبر • ماده ۱")
        compose.onNodeWithText("نشان‌شده‌ها").performClick()
        waitGone("قانون صنوبر • ماده ۱")
        // With favourites on, only the third article is left, the only favourite in that category.
        waitForInList("قانون صنوبر • ماده ۳")
    }

    @Test
    fun aFreeUsersThirdFavouriteIsBlockedWithThePaywall() {
        val ids = insert(
            article("قانون کاج", "ماده ۱", "کاج یک"),
            article("قانون کاج", "ماده ۲", "کاج دو"),
            article("قانون کاج", "ماده ۳", "کاج سه")
        )
        showScreen()
        search("کاج")
        for (n in 1..3) {
            // n - 1 indexes into the digit string, which gives the headings for the first, second
            // and third articles in turn.
            waitForInList("قانون کاج • ماده ${"۱۲۳"[n - 1]}")
            cardButton("قانون کاج • ماده ${"۱۲۳"[n - 1]}", "نشان کردن").performClick()
            compose.waitForIdle()
        }
        // Waits until two favourites are stored, since the taps are handled asynchronously.
        compose.waitUntil(10_000) { runBlocking { db.lawDao().getArticlesByIds(ids).count { it.isFavorite } } == 2 }
        val stored = runBlocking { db.lawDao().getArticlesByIds(ids) }.associateBy { it.id }
        // The first two are kept as favourites and the third is refused.
        assertEquals(listOf(true, true, false), ids.map { stored.getValue(it).isFavorite })
        assertEquals(RestrictedFeature.LIBRARY_NOTES, limits.activeLimitPrompt.value)
    }

    @Test
    fun aNoteShowsInTheNotesTab() {
        insert(article("قانون سرو", "ماده ۹", "سرو بلند"))
        showScreen()
        search("سرو")
        waitForInList("قانون سرو • ماده ۹")
        cardButton("قانون سرو • ماده ۹", "یادداشت").performClick()
        // The save label shows that the note dialog has opened.
        waitFor("ذخیره در دیتابیس")
        // Index 1 is the note field, because the search field is index 0.
        textField(1).performTextInput("رای وحدت رویه شماره ۸۰۰")
        compose.onNodeWithText("ذخیره در دیتابیس").performClick()
        compose.onNodeWithText("نشان‌شده‌ها و یادداشت").performClick()
        // The note appears in the notes tab prefixed by its label.
        waitFor("یادداشت: رای وحدت رویه شماره ۸۰۰")
    }

    @Test
    fun addsANewArticleTaggedAsUserAdded() {
        showScreen()
        compose.onNodeWithText("ماده جدید").performClick()
        waitFor("افزودن ماده یا مصوبه جدید به دیتابیس")
        // Title, number and text go into fields 1, 3 and 5 of the dialog.
        textField(1).performTextInput("قانون نارون")
        textField(3).performTextInput("ماده ۴۲")
        textField(5).performTextInput("درخت نارون سایه دارد")
        compose.onNodeWithText("ذخیره در دیتابیس Room").performClick()
        search("نارون")
        waitForInList("قانون نارون • ماده ۴۲")
        // Takes the first emission of the articles flow.
        val stored = runBlocking { db.lawDao().getAllArticles().first() }.single { it.lawTitle == "قانون نارون" }
        // The number typed in Persian digits is stored as the integer 42.
        assertEquals(42, stored.articleNumberInt)
        assertTrue(stored.tags.contains("user_added"))
    }

    @Test
    fun importsAPickedPdfFindsItsWordAndOpensTheMatchedPage() {
        // PdfBox-Android needs its resources loaded before any document is built.
        PDFBoxResourceLoader.init(ctx)
        val pdf = File(ctx.cacheDir, "picked.pdf")
        // Writes a two-page PDF with one line of 12 pt Helvetica at (50, 700) on each page; only
        // the second page holds the searched word.
        PDDocument().use { doc ->
            listOf("The first page speaks of ordinary contracts only.", "The second page explains the habeas corpus writ.").forEach { line ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use { s ->
                    s.beginText(); s.setFont(PDType1Font.HELVETICA, 12f); s.newLineAtOffset(50f, 700f); s.showText(line); s.endText()
                }
            }
            doc.save(pdf)
        }
        // The picker will hand back this file.
        pickedUri = Uri.fromFile(pdf)
        showScreen()
        compose.onNodeWithText("کتب و اسناد").performClick()
        compose.onNodeWithText("انتخاب PDF").performClick()
        // Importing gets up to 30 seconds, since the whole file is read.
        waitFor("کتاب با موفقیت وارد", timeout = 30_000)
        textField().performTextInput("habeas")
        // The hit is reported on the second page.
        waitFor("صفحه 2")
        // The book appears as picked, the file's name without its extension.
        compose.onNodeWithText("picked").performClick()
        // Opening the hit shows the matched page, the second of two.
        waitFor("صفحه 2 از 2")
        waitFor("habeas corpus writ")
    }

    @Test
    fun aFreeUsersThirdBookIsBlockedWithThePaywall() {
        // Two personal books fill a free user's allowance before the screen opens.
        runBlocking { repeat(2) { db.bookDao().insertBook(Book(title = "کتاب پیشین $it", category = "شخصی", description = "")) } }
        // This file is never written, so the import must be refused before anything reads it.
        pickedUri = Uri.fromFile(File(ctx.cacheDir, "never-read.pdf"))
        showScreen()
        compose.onNodeWithText("کتب و اسناد").performClick()
        waitFor("کتاب پیشین 1")
        compose.onNodeWithText("انتخاب PDF").performClick()
        compose.waitForIdle()
        assertEquals(RestrictedFeature.LIBRARY_BOOKS, limits.activeLimitPrompt.value)
        // The count of non-asset books stays at 2.
        assertEquals(2, runBlocking { db.bookDao().getAllBooksList() }.count { !it.isAsset })
    }

    @Test
    fun addsATextBookAndSearchesIt() {
        showScreen()
        compose.onNodeWithText("کتب و اسناد").performClick()
        compose.onNodeWithText("+ کتاب متنی").performClick()
        waitFor("افزودن کتاب یا جزوه جدید توسط وکیل")
        textField(1).performTextInput("جزوه داوری")
        // The content is split at the --- line into two pages, the second of which holds the
        // searched phrase.
        textField(4).performTextInput("فصل نخست درباره قرارداد\n---\nفصل دوم درباره شرط داوری تجاری")
        compose.onNodeWithText("ذخیره و نمایه\u200cسازی کتاب").performClick()
        waitFor("جزوه داوری")
        textField().performTextInput("داوری تجاری")
        waitFor("صفحه 2")
        compose.onNodeWithText("جزوه داوری", useUnmergedTree = true).performClick()
        // Opening the book from the hit shows page 2 of 2.
        waitFor("صفحه 2 از 2")
    }
}
