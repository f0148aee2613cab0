/*
 * Runs AppDatabase.prepopulateIfNeeded twice on one in-memory database and resets the flag that
 * limits it to once per process between the runs. The first run seeds the InitialLegalLaws
 * articles and the sample book with one text row per PDF page; the second run adds nothing and
 * keeps a favourite set in between.
 */
package com.example.data

import com.example.util.LegalSearchMatchMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LawBankSeedingTest {
    private val db = inMemoryDb()

    @After
    fun close() = db.close()

    /** prepopulateIfNeeded runs once a process; clearing the flag stands for the next launch. */
    private fun nextLaunch() {
        // The flag is a static field, so setBoolean takes null as its target; without the reset
        // the second prepopulateIfNeeded call would do nothing and prove nothing.
        AppDatabase::class.java.getDeclaredField("isPrepopulated").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun seedsLawsAndSampleBook_secondLaunchKeepsFavouriteAndAddsNothing() = runBlocking {
        // Cleared first so that cached offline data cannot change the search result checked below.
        LegalDocumentOfflineCacheManager.clearCache(appContext())
        nextLaunch()
        AppDatabase.prepopulateIfNeeded(appContext(), db)

        val laws = db.lawDao().getAllArticlesList()
        // Articles are stored in the same order as the seed list.
        assertEquals(InitialLegalLaws.getSeedArticles().map { it.articleNumber }, laws.map { it.articleNumber })
        val book = db.bookDao().getAllBooksList().single()
        assertEquals("Sample Legal Book", book.title)
        assertEquals("books/Sample_Legal_Book.pdf", book.filePath)
        assertTrue(book.isAsset)
        // PDFBox extracted one row per page, and the book's text is searchable.
        assertEquals(listOf(0, 1), db.bookDao().getPagesListForBook(book.id).map { it.pageNumber })
        val hits = LegalDocumentOfflineCacheManager.mergeAndSearchBookPagesOfflineAware(
            db.bookDao().getAllSearchableBookPages().first(), "مهریه زوجه", LegalSearchMatchMode.ALL_KEYWORDS
        )
        // In ALL_KEYWORDS mode the two-word query matches only page 1 of the book.
        assertEquals(listOf(book.id to 1), hits.map { it.result.bookId to it.result.pageNumber })

        val fav = laws.last()
        db.lawDao().toggleFavorite(fav.id, true)
        nextLaunch()
        AppDatabase.prepopulateIfNeeded(appContext(), db)

        val after = db.lawDao().getAllArticlesList()
        // Unchanged ids show that the second run neither inserted nor replaced any articles, and a
        // replaced row would also have lost its favourite flag.
        assertEquals(laws.map { it.id }, after.map { it.id })
        assertTrue(after.single { it.id == fav.id }.isFavorite)
        assertEquals(1, db.bookDao().getAllBooksList().size)
        assertEquals(2, db.bookDao().getPageCountForBook(book.id))
    }
}
