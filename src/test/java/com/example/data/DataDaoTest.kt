/*
 * Each test builds rows through one DAO, or ScannedDocumentRepository for scanned documents, on an
 * empty in-memory AppDatabase, then reads them back to check ordering, update counts,
 * replace-on-conflict and deletion of dependent rows. Ids returned by the inserts are used as the
 * expected values, so the tests do not depend on how ids are numbered.
 */
package com.example.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One test per DAO implementation: its inserts and queries against the version-13 schema. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DataDaoTest {
    private val db = inMemoryDb()

    @After
    fun close() = db.close()

    @Test
    fun userDao() = runBlocking {
        val dao = db.userDao()
        val id = dao.insertUser(User(fullName = "کاربر", phoneNumber = "0912", email = "a@b.ir", passwordHash = "h1"))
        // insertUser returns the new row id, which fills the first positional field of the
        // expected User.
        assertEquals(User(id, "کاربر", "0912", "a@b.ir", "h1"), dao.getUserByEmail("a@b.ir"))
        assertNull(dao.getUserByEmail("x@b.ir"))
        // updatePassword returns the number of rows changed: 1 for the stored id and 0 for id + 1,
        // which has no row, so callers can tell a missing user from a successful update.
        assertEquals(1, dao.updatePassword(id, "h2"))
        assertEquals(0, dao.updatePassword(id + 1, "h3"))
        assertEquals(1, dao.updateUser(id, "نام تازه", "0935", "h4"))
        // updateUser changes name, phone and hash, while the email stays as inserted.
        assertEquals(User(id, "نام تازه", "0935", "a@b.ir", "h4"), dao.getUserByEmail("a@b.ir"))
    }

    @Test
    fun articleDao() = runBlocking {
        val dao = db.articleDao()
        dao.insertArticle(Article(title = "اول", content = "متن", author = "الف", date = "1403/01/01"))
        dao.insertArticle(Article(title = "دوم", content = "متن", author = "ب", date = "1403/01/02"))
        val newestFirst = dao.getAllArticles().first()
        // The second insert, with the later date, comes back first from getAllArticles.
        assertEquals(listOf("دوم", "اول"), newestFirst.map { it.title })
        // Same id replaces the row.
        dao.insertArticle(newestFirst[1].copy(title = "اول ویرایش"))
        // Compared as a set because this check only concerns the replacement, not the order.
        assertEquals(setOf("دوم", "اول ویرایش"), dao.getAllArticlesList().map { it.title }.toSet())
    }

    @Test
    fun appointmentDao() = runBlocking {
        val dao = db.appointmentDao()
        val late = Appointment(title = "جلسه", location = "دادگاه", notes = "", startTime = 2_000, endTime = 2_500,
            reminderEnabled = true, voiceNotePath = "v.m4a", caseId = 3, caseTitle = "پرونده")
        val lateId = dao.insertAppointment(late)
        val earlyId = dao.insertAppointment(Appointment(title = "تماس", location = "", notes = "n", startTime = 1_000, endTime = 1_100))
        // Backups read this list: every appointment, reminder or not, earliest first.
        assertEquals(listOf(earlyId, lateId), dao.getAllAppointmentsList().map { it.id })
        assertEquals(late.copy(id = lateId), dao.getAppointmentById(lateId))
        // The range 500 to 1 500 holds only the appointment starting at 1 000; the one starting at
        // 2 000 falls outside it.
        assertEquals(listOf(earlyId), dao.getAppointmentsForDay(500, 1_500).first().map { it.id })
        dao.updateAppointment(late.copy(id = lateId, title = "جلسه دوم", caseId = null, voiceNotePath = null))
        // The update writes null into caseId and voiceNotePath, so both nullable columns can be
        // cleared.
        assertEquals(late.copy(id = lateId, title = "جلسه دوم", caseId = null, voiceNotePath = null), dao.getAppointmentById(lateId))
        // The row to delete is chosen by the entity's id, here lateId.
        dao.deleteAppointment(late.copy(id = lateId))
        assertEquals(listOf(earlyId), dao.getAllAppointments().first().map { it.id })
    }

    @Test
    fun chatDao() = runBlocking {
        val dao = db.chatDao()
        val older = dao.insertSession(ChatSession(title = "گفتگو ۱", createdAt = 1))
        val newer = dao.insertSession(ChatSession(title = "گفتگو ۲", createdAt = 2))
        dao.insertMessage(ChatMessageEntity(sessionId = older, role = "user", text = "شرایط طلاق توافقی", createdAt = 10))
        dao.insertMessage(ChatMessageEntity(sessionId = older, role = "model", text = "پاسخ", imageUri = "img://1", createdAt = 20))
        dao.insertMessage(ChatMessageEntity(sessionId = newer, role = "user", text = "چک برگشتی", createdAt = 30))
        // Sessions come back with the larger createdAt first.
        assertEquals(listOf(newer, older), dao.getAllSessions().first().map { it.id })
        assertEquals(listOf("شرایط طلاق توافقی", "پاسخ"), dao.getMessagesForSession(older).first().map { it.text })
        // The model message with createdAt 20 comes second, and its imageUri is stored as given.
        assertEquals("img://1", dao.getMessagesListForSession(older)[1].imageUri)
        // The search term occurs only in a message of the older session, and the query returns
        // session ids rather than messages.
        assertEquals(listOf(older), dao.searchSessionIdsByMessageContent("طلاق"))
        dao.updateSessionTitle(newer, "چک")
        assertEquals("چک", dao.getAllSessionsList().first().title)
        // The session's messages are deleted before the session itself, and afterwards only the
        // newer session's message remains.
        dao.deleteMessagesForSession(older)
        dao.deleteSession(older)
        assertEquals(listOf(newer), dao.getAllSessionsList().map { it.id })
        assertEquals(listOf(newer), dao.getAllMessagesList().map { it.sessionId })
    }

    @Test
    fun scannedDocumentDao() = runBlocking {
        val repo = ScannedDocumentRepository(db.scannedDocumentDao())
        // The pages are passed out of order and with documentId 0; the repository stores them
        // under the new document's id, and getPagesForDocument returns them sorted by pageNumber.
        val id = repo.insertDocumentWithPages(
            ScannedDocumentEntity(documentName = "اجاره نامه", pageCount = 2, fullExtractedText = "", createdAt = 5, pdfPath = "/a.pdf"),
            listOf(
                ScannedPageOcrEntity(documentId = 0, pageNumber = 2, extractedText = "مبلغ ودیعه", confidence = 0.5f),
                ScannedPageOcrEntity(documentId = 0, pageNumber = 1, extractedText = "موجر و مستاجر", confidence = 0.9f, imagePath = "/p1.jpg")
            )
        )
        val other = db.scannedDocumentDao().insertDocument(ScannedDocumentEntity(documentName = "وکالت نامه", pageCount = 1, fullExtractedText = "وکیل", createdAt = 9))
        // The document with createdAt 9 is listed before the one with createdAt 5.
        assertEquals(listOf(other, id), repo.getAllDocuments().first().map { it.id })
        val pages = repo.getPagesForDocument(id).first()
        assertEquals(listOf(1, 2), pages.map { it.pageNumber })
        // After sorting, page 1 still has its own confidence and imagePath, so the fields were not
        // mixed up between pages.
        assertEquals(0.9f, pages[0].confidence)
        assertEquals("/p1.jpg", pages[0].imagePath)
        // Found by a page's OCR text, by the document name, and by its own text.
        assertEquals(listOf(id), repo.searchDocuments("ودیعه").first().map { it.id })
        assertEquals(listOf(id), repo.searchDocuments("اجاره").first().map { it.id })
        assertEquals(listOf(other), repo.searchDocuments("وکیل").first().map { it.id })
        assertEquals("/a.pdf", repo.getDocumentById(id)?.pdfPath)
        repo.deleteDocument(id)
        assertNull(repo.getDocumentById(id))
        // Deleting the document also leaves no page rows for its id.
        assertTrue(db.scannedDocumentDao().getPagesListForDocument(id).isEmpty())
    }

    @Test
    fun lawDao() = runBlocking {
        val dao = db.lawDao()
        val id = dao.insertArticle(LawArticle(lawTitle = "قانون تجارت", category = "تجاری", articleNumber = "2", content = "معاملات تجاری"))
        // getArticleById is a Flow; first() reads its current value.
        val article = dao.getArticleById(id).first()!!
        dao.updateArticle(article.copy(note = "تبصره", tags = "a,b", isFavorite = true))
        // The note, tags and favourite flag written by updateArticle all come back through
        // getArticlesByIds.
        assertEquals(article.copy(note = "تبصره", tags = "a,b", isFavorite = true), dao.getArticlesByIds(listOf(id)).single())
        assertEquals(listOf("قانون تجارت"), dao.getAllLawTitles().first())
        dao.deleteArticle(article)
        assertEquals(0, dao.getArticlesCount())

        // Builds a search-cache row whose key also fills the next two fields, with hits as its hit
        // count; the other fields are the same for every row.
        fun entry(key: String, hits: Int) = LegalSearchCacheEntity(key, key, key, "ALL_KEYWORDS", "همه", "همه", false, "1,2", "[]", 2, hits, 1)
        dao.upsertSearchCacheEntry(entry("a", 1))
        dao.upsertSearchCacheEntry(entry("b", 5))
        // Upserting key "a" again replaces its row, so its count becomes 3 instead of 4 and there
        // are still two rows.
        dao.upsertSearchCacheEntry(entry("a", 3))
        // Popular entries are ordered by hit count, highest first.
        assertEquals(listOf("b" to 5, "a" to 3), dao.getPopularSearchCacheEntries(10).map { it.cacheKey to it.hitCount })
        // Pruning to 1 keeps only the entry with the most hits.
        dao.pruneSearchCacheEntries(1)
        assertEquals(listOf("b"), dao.getPopularSearchCacheEntries(10).map { it.cacheKey })
        // incrementSearchCacheHit raises hitCount by one, from 5 to 6; the 99 passed in does not
        // change the count.
        dao.incrementSearchCacheHit("b", 99)
        assertEquals(6, dao.getSearchCacheEntry("b")!!.hitCount)
    }

    @Test
    fun caseDao() = runBlocking {
        val dao = db.caseDao()
        val caseId = dao.insertCase(LegalCase(title = "مطالبه وجه", clientName = "موکل", opposingParty = "خوانده",
            description = "", filingDate = "1403/02/01", currentStatus = "جاری", courtBranch = "۱۰۱"))
        dao.insertEvent(CaseEvent(caseId = caseId, date = "1403/02/05", description = "جلسه اول"))
        val attId = dao.insertAttachment(CaseAttachment(caseId = caseId, fileName = "a.jpg", filePath = "/f/a.jpg", fileType = "image", createdAt = 7))
        assertEquals("۱۰۱", dao.getCaseById(caseId).first()?.courtBranch)
        assertEquals(listOf("جلسه اول"), dao.getEventsListForCase(caseId).map { it.description })
        dao.updateAttachmentName(attId, "رای")
        assertEquals(listOf("رای"), dao.getAttachmentsForCase(caseId).first().map { it.fileName })
        dao.deleteCaseById(caseId)
        // After deleteCaseById no cases remain in the list.
        assertTrue(dao.getAllCasesList().isEmpty())
    }

    @Test
    fun bookDao() = runBlocking {
        val dao = db.bookDao()
        val bookId = dao.insertBook(Book(title = "جزوه", category = "کتاب", description = "", filePath = "/b.pdf"))
        dao.insertBookPages(listOf(BookPage(bookId = bookId, pageNumber = 0, content = "اصل برائت"), BookPage(bookId = bookId, pageNumber = 1, content = "قاعده لاضرر")))
        assertEquals(2, dao.getPageCountForBook(bookId))
        val searchable = dao.getAllSearchableBookPages().first()
        // Each searchable page carries its book's title, so the two pages give the same title
        // twice.
        assertEquals(listOf("جزوه", "جزوه"), searchable.map { it.bookTitle })
        // searchInsideBook takes a LIKE pattern whose % wildcards the caller supplies, while
        // searchBooksWithContent on the next line takes the bare word.
        assertEquals(listOf(1), dao.searchInsideBook(bookId, "%لاضرر%").map { it.pageNumber })
        assertEquals(listOf(bookId), dao.searchBooksWithContent("برائت").first().map { it.id })
    }
}
