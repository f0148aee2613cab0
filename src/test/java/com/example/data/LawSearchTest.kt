/*
 * Checks law search end to end. A fresh in-memory Room database gets the prepopulated laws plus a
 * theft article and a cheque article. A LawViewModel built by its Factory over LawRepository is
 * then driven through the query, match-mode, category, law and favourite filters. Every check
 * waits on an observed value until a predicate holds, since results arrive asynchronously. Other
 * tests cover favourites with notes and view time, adding an article, popular searches, the search
 * cache row and offline access stats. The seed must run first, because the four articles are read
 * back to learn their generated ids.
 */
package com.example.data

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.ui.viewmodel.LawViewModel
import com.example.util.LegalSearchMatchMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LawSearchTest {
    /**
     * Built per test instance, and JUnit makes a new instance for each test method, so every test
     * gets its own empty database.
     */
    private val db = inMemoryDb()
    private val dao = db.lawDao()
    private val store = ViewModelStore()
    private lateinit var civil1: LawArticle
    private lateinit var civil125: LawArticle
    private lateinit var theft: LawArticle
    private lateinit var cheque: LawArticle

    @Before
    fun seed() = runBlocking {
        // The caches are process-wide singletons: start each test from empty ones.
        LegalDocumentOfflineCacheManager.clearCache(appContext())
        InitialLegalLaws.prepopulateLaws(appContext(), dao)
        // Both extra articles take the category "کیفری", which the category filter check later
        // relies on to list exactly these two.
        dao.insertArticles(listOf(
            LawArticle(lawTitle = "قانون مجازات اسلامی", category = "کیفری", articleNumber = "267", articleNumberInt = 267,
                title = "سرقت", content = "سرقت عبارت از ربودن مال متعلق به غیر است."),
            LawArticle(lawTitle = "قانون صدور چک", category = "کیفری", articleNumber = "7", articleNumberInt = 7,
                content = "هر کس مبادرت به صدور چک بلامحل نماید به حبس محکوم می شود.")
        ))
        val all = dao.getAllArticlesList()
        // single() fails if a number is missing or repeated, so each of these article numbers must
        // be unique in the seeded bank.
        civil1 = all.single { it.articleNumber == "1" }
        civil125 = all.single { it.articleNumber == "125" }
        theft = all.single { it.articleNumber == "267" }
        cheque = all.single { it.articleNumber == "7" }
    }

    @After
    fun close() {
        // Clearing the store calls onCleared and cancels the view model's scope, so its coroutines
        // stop before the database closes.
        store.clear()
        db.close()
    }

    /**
     * ViewModelProvider returns the instance already in store, so a second call within one test
     * gives the same view model.
     */
    private fun viewModel(): LawViewModel =
        ViewModelProvider(store, LawViewModel.Factory(LawRepository(dao), appContext()))[LawViewModel::class.java]

    /**
     * Compares sets of ids, so order is ignored, and waits until the list holds exactly these
     * articles, no more and no fewer.
     */
    private fun LawViewModel.awaitIds(vararg expected: LawArticle) {
        articles.awaitValue { list -> list.map { it.id }.toSet() == expected.map { it.id }.toSet() }
    }

    @Test
    fun searchesInEachMatchModeWithCategoryLawAndFavouriteFilters() {
        // Set before the view model exists, so the favourite flag is already in its first list.
        runBlocking { dao.toggleFavorite(civil1.id, true) }
        val vm = viewModel()
        // With no query or filter every article is listed, which shows the bank holds exactly
        // these four.
        vm.awaitIds(civil1, civil125, theft, cheque)

        // A fresh view model uses ALL_KEYWORDS, so every word must appear; only the theft article
        // holds both.
        vm.onSearchQueryChanged("مال غیر")
        vm.awaitIds(theft)
        // Either word is now enough: one hits article 125 and the other hits the theft article.
        vm.onSearchMatchModeChanged(LegalSearchMatchMode.ANY_KEYWORD)
        vm.onSearchQueryChanged("تهاتر سرقت")
        vm.awaitIds(civil125, theft)
        // Only article 1 holds these words in this order.
        vm.onSearchMatchModeChanged(LegalSearchMatchMode.EXACT_PHRASE)
        vm.onSearchQueryChanged("به منزله قانون")
        vm.awaitIds(civil1)
        // The leading word is allowed in this mode, and the number 125 picks that article.
        vm.onSearchMatchModeChanged(LegalSearchMatchMode.ARTICLE_NUMBER)
        vm.onSearchQueryChanged("ماده 125")
        vm.awaitIds(civil125)

        // After the reset only the category filter applies, so the earlier query must have been
        // cleared as well.
        vm.resetFilters()
        vm.onCategorySelected("کیفری")
        vm.awaitIds(theft, cheque)
        // Picking a law resets the category; the query then searches that law only.
        vm.onLawSelected("قانون صدور چک")
        vm.onSearchMatchModeChanged(LegalSearchMatchMode.ANY_KEYWORD)
        // In this mode one word alone would also match the theft article; the law filter keeps the
        // result to the cheque article.
        vm.onSearchQueryChanged("سرقت چک")
        vm.awaitIds(cheque)
        assertEquals("همه", vm.selectedCategory.value)

        vm.resetFilters()
        // Only article 1 was favourited in this test, at its start.
        vm.toggleFavoritesFilter()
        vm.awaitIds(civil1)
    }

    @Test
    fun favouriteAndNoteAnArticle() {
        val vm = viewModel()
        // Selecting an article stamps lastViewedAt in the database, which the read below polls
        // for.
        vm.selectArticle(theft)
        vm.toggleFavorite(theft)
        vm.saveUserNote(theft.id, "یادداشت وکیل")
        // The starred-or-noted list must show the article with its note and still starred.
        val starred = vm.starredOrNotedArticles.awaitValue { list -> list.any { it.id == theft.id && it.userNote.isNotEmpty() } }
        assertTrue(starred.single().isFavorite)
        val stored = awaitRead({ dao.getArticlesByIds(listOf(theft.id)).single() }) { it.lastViewedAt > 0 }
        assertTrue(stored.isFavorite)
        assertEquals("یادداشت وکیل", stored.userNote)
        // lastViewedAt is zeroed on both sides, so the comparison covers every other field of the
        // detail copy.
        assertEquals(stored.copy(lastViewedAt = 0), vm.selectedArticleForDetail.value?.copy(lastViewedAt = 0))
    }

    @Test
    fun addsANewArticleThatListsAndSearches() {
        val vm = viewModel()
        vm.awaitIds(civil1, civil125, theft, cheque)
        // No articleNumberInt is given, and the id is left to the database.
        vm.addNewArticle(LawArticle(lawTitle = "موارد افزوده شده", category = "موارد افزوده شده", articleNumber = "1",
            content = "رای وحدت رویه درباره اعسار", tags = "user_added"))
        // The new row makes five articles and is picked out by its tag.
        val added = vm.articles.awaitValue { list -> list.size == 5 }.single { it.tags == "user_added" }
        assertTrue(added.id > 0)
        // The new category is added while the existing ones stay.
        assertTrue(vm.allCategories.awaitValue { "موارد افزوده شده" in it }.contains("کیفری"))
        vm.onSearchQueryChanged("اعسار")
        vm.awaitIds(added)
    }

    @Test
    fun popularSearchesStartFromSeedQueriesWithResultsAndGrowWithUserSearches() {
        val vm = viewModel()
        val seeded = vm.popularSearches.awaitValue { it.isNotEmpty() }.map { it.rawQuery }.toSet()
        // Of the ten seed queries only those matching an article in the bank are listed
        // ("دیه" matches inside "تأدیه" of article 125; "مهریه" matches nothing).
        assertEquals(setOf("سرقت", "چک", "دیه"), seeded)
        vm.onSearchQueryChanged("تهاتر")
        vm.awaitIds(civil125)
        // The user's own query joins the list, with a resultCount equal to its one match.
        val popular = vm.popularSearches.awaitValue { list -> list.any { it.rawQuery == "تهاتر" } }
        assertEquals(1, popular.single { it.rawQuery == "تهاتر" }.resultCount)
    }

    @Test
    fun repeatedQueryIsServedFromTheSearchCache() {
        val vm = viewModel()
        vm.onSearchQueryChanged("تهاتر")
        vm.awaitIds(civil125)
        // The key is built from the query, the match mode, "همه" for category and for law, and
        // favourites off; ALL_KEYWORDS is the mode a fresh view model uses.
        val key = LegalSearchCacheManager.buildLawSearchCacheKey("تهاتر", LegalSearchMatchMode.ALL_KEYWORDS, "همه", "همه", false)
        val entry = awaitRead({ dao.getSearchCacheEntry(key) }) { it != null }!!
        // With one match the stored CSV is just that article's id.
        assertEquals(civil125.id.toString(), entry.resultIdsCsv)

        // The row no longer holds the word; the cached ids still answer the query, with the row's new text.
        val edited = civil125.copy(title = "ماده ویرایش شده", content = "متن تازه")
        runBlocking { dao.updateArticle(edited) }
        // Comparing the whole list shows the edited row is the only result, with every field
        // current.
        assertEquals(listOf(edited), vm.articles.awaitValue { it.firstOrNull()?.content == "متن تازه" })
        // The refresh after the update is answered from the cache, which lifts hitCount to 2.
        awaitRead({ dao.getSearchCacheEntry(key)!!.hitCount }) { it == 2 }
    }

    @Test
    fun offlineCacheStatsCountOnlyRepeatedOrFavouriteArticlesAsFrequent() {
        // Theft is accessed twice and cheque once, and neither is favourited in this test.
        LegalDocumentOfflineCacheManager.recordLawArticleAccess(appContext(), theft)
        LegalDocumentOfflineCacheManager.recordLawArticleAccess(appContext(), theft)
        LegalDocumentOfflineCacheManager.recordLawArticleAccess(appContext(), cheque)
        // Read straight after recording, so the stats are updated without any wait.
        val stats = LegalDocumentOfflineCacheManager.cacheStats.value
        // Two distinct articles are cached, and only the twice-read theft article counts as
        // frequent.
        assertEquals(2, stats.cachedLawsCount)
        assertEquals(1, stats.frequentlyAccessedCount)
    }
}
