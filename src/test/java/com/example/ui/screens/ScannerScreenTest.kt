/*
 * Tests ScannerScreen under Robolectric with native graphics. Drawn page photos are fed through an
 * activity result registry that answers gallery launches from a queue and refuses everything else.
 * The tests check auto-crop, per-page and all-page filters, PDF output, OCR text, archive search
 * and delete, page removal, the limit on a third scan, and the crop, rotate and flip of
 * processAndCropBitmap called directly. setUp empties the scanned document tables and clears
 * subscription limits before each test. Waits go through awaitReal, because bitmap work and OCR
 * run on background pools on the wall clock. Saved PDFs are read back with PDFBox to measure page
 * shape and colour.
 */
package com.example.ui.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.RestrictedFeature
import com.example.data.ScannedDocumentDao
import com.example.data.ScannedDocumentEntity
import com.example.data.SubscriptionLimitManager
import com.example.model.ScannerFilter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w400dp-h1000dp")
class ScannerScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered(app)).around(composeRule)

    private lateinit var dao: ScannedDocumentDao
    private lateinit var limits: SubscriptionLimitManager
    /**
     * Each gallery launch takes the first queued URI, so importPage queues exactly one photo
     * before each tap.
     */
    private val picks = ArrayDeque<Uri>()

    @Before
    fun setUp() = runBlocking {
        dao = AppDatabase.getDatabase(app).scannedDocumentDao()
        // Removes every stored document and its pages, so the document counts awaited in
        // savePdfAndAwaitArchive start from zero.
        dao.getAllScannedDocumentsList().forEach { dao.deletePagesForDocument(it.id); dao.deleteDocumentById(it.id) }
        limits = SubscriptionLimitManager.getInstance(app)
        // Resets the scan quota, so freeUsersThirdScanIsBlockedWithThePaywall counts its saves
        // from nothing.
        limits.clearAllLimits()
    }

    /** A photo of a light sheet on a dark desk, with a red stamp and a printed line of Persian text. */
    private fun photoOfPage(name: String): Uri {
        // Draws a 320×680 sheet at (140,60) on a 600×800 dark background, plus a 120×60 red block
        // and a line of black text centred at x 300. Auto-crop and OCR have something to find in
        // each.
        val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(0xFF2B2B2B.toInt())
        canvas.drawRect(140f, 60f, 460f, 740f, Paint().apply { color = 0xFFF5F5F0.toInt() })
        canvas.drawRect(180f, 560f, 300f, 620f, Paint().apply { color = Color.RED })
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f; textAlign = Paint.Align.CENTER }
        canvas.drawText("قرارداد اجاره", 300f, 250f, text)
        val file = File(app.cacheDir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** The screen, with the system picker answering from [picks] and the camera permission denied. */
    private fun showScreen() {
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // A PickVisualMedia launch gets the next queued URI, and removeFirst throws if
                // none is queued. Every other contract, such as the camera permission request,
                // gets false.
                if (contract is ActivityResultContracts.PickVisualMedia) dispatchResult(requestCode, picks.removeFirst())
                else dispatchResult(requestCode, false)
            }
        }
        composeRule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { ScannerScreen() }
        }
    }

    /**
     * Gives the text ten seconds of real time to appear.
     */
    private fun waitForText(text: String) = awaitReal(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * True while the save progress text is on screen, so callers can wait for saving to end and
     * not only for the row to appear.
     */
    private fun isSaving() =
        composeRule.onAllNodesWithText("در حال ذخیره\u200cسازی و استخراج متن سند...").fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits in real time for work on the IO and Default pools (bitmap processing, OCR): the
     * compose clock that waitUntil measures runs ahead of it under Robolectric.
     */
    private fun awaitReal(timeoutMs: Long = 60_000, done: () -> Boolean) {
        // Each round lets compose settle before testing the condition. On timeout the last toast
        // goes into the error, so the failure shows what the screen reported.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            composeRule.waitForIdle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; last toast: ${ShadowToast.getTextOfLatestToast()}")
            Thread.sleep(50)
        }
    }

    /**
     * Queues the photo, opens the gallery and waits for the counter to read pageCount of
     * pageCount. For example, it waits for 2 of 2 after the second import.
     */
    private fun importPage(name: String, pageCount: Int) {
        picks.addLast(photoOfPage(name))
        composeRule.onNodeWithContentDescription("گالری").performClick()
        waitForText("برگه $pageCount از $pageCount")
    }

    private fun addAnotherPage(name: String, pageCount: Int) {
        composeRule.onNodeWithContentDescription("افزودن برگه دیگر").performClick()
        importPage(name, pageCount)
    }

    /**
     * Opens the save menu, then picks the option with the given text.
     */
    private fun save(option: String) {
        composeRule.onNodeWithText("ذخیره").performClick()
        composeRule.onNodeWithText(option).performClick()
    }

    /**
     * Waits until the table holds exactly the given number of documents and the progress text is
     * gone. It then returns the row with the highest id.
     */
    private fun savePdfAndAwaitArchive(documents: Int): ScannedDocumentEntity {
        save("ذخیره به صورت PDF چند صفحه\u200cای")
        awaitReal { runBlocking { dao.getAllScannedDocumentsList() }.size == documents && !isSaving() }
        return runBlocking { dao.getAllScannedDocumentsList() }.maxBy { it.id }
    }

    /**
     * The shadow content resolver records every insert; only those into external images count as
     * gallery saves.
     */
    private fun galleryInserts() = shadowOf(app.contentResolver).insertStatements
        .filter { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }

    /** Per PDF page: its height/width and how many clearly coloured pixels its image holds. */
    private fun pdfPages(path: String?): List<Pair<Float, Int>> = Loader.loadPDF(File(path!!)).use { pdf ->
        pdf.pages.map { page ->
            val image = page.resources.xObjectNames.map { page.resources.getXObject(it) }
                .filterIsInstance<PDImageXObject>().single().image
            // A pixel counts as coloured when its channels differ by more than 80. Pure red
            // (255,0,0) gives 255 and counts; grey, white paper and black text give near 0 and
            // don't.
            var coloured = 0
            for (x in 0 until image.width) for (y in 0 until image.height) {
                val c = image.getRGB(x, y)
                // getRGB packs ARGB into one int, so red, green and blue are the bytes at shifts
                // 16, 8 and 0.
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                if (maxOf(r, g, b) - minOf(r, g, b) > 80) coloured++
            }
            // The page's height over width, so a ratio above 1 means a portrait page.
            page.mediaBox.height / page.mediaBox.width to coloured
        }
    }

    @Test
    fun galleryPagesAreAutoCroppedFilteredPerPageOrAllAndSavedAsPdf() {
        showScreen()
        importPage("first", 1)
        // This toast confirms auto-crop ran on import. The ratio check below confirms what it
        // cropped to.
        assertEquals("لبه\u200cهای کاغذ تشخیص داده شد و برش خودکار اعمال گردید", ShadowToast.getTextOfLatestToast())
        addAnotherPage("second", 2)

        // Applied while page 2 is shown and before the all-pages toggle is switched on. Page 1
        // must keep its red block and page 2 must have no colour.
        composeRule.onNodeWithText(ScannerFilter.SMART_BW.titleFa).performClick()
        val perPage = pdfPages(savePdfAndAwaitArchive(1).pdfPath)
        assertEquals(2, perPage.size)
        // Cropped to the 320×680 sheet (ratio about 2.1) rather than the 600×800 photo (1.33).
        perPage.forEach { (ratio, _) -> assertTrue("ratio $ratio", ratio > 1.8f) }
        // The block is 7200 pixels in the photo; the 500 floor leaves room for scaling in the PDF.
        assertTrue("red stamp kept on page 1", perPage[0].second > 500)
        assertEquals("page 2 is black and white", 0, perPage[1].second)

        // After the toggle the filter covers both pages, and this second save is the second
        // document in the table.
        composeRule.onNode(isToggleable()).performClick()
        val allPages = pdfPages(savePdfAndAwaitArchive(2).pdfPath)
        assertEquals(listOf(0, 0), allPages.map { it.second })
    }

    @Test
    fun savedScanIsOcrdIntoTheArchiveAndFoundBySearch() {
        // An unrelated document with text that lacks the search word, so the search must hide it.
        runBlocking { dao.insertDocument(ScannedDocumentEntity(documentName = "رسید بانکی", pageCount = 1, fullExtractedText = "پرداخت")) }
        showScreen()
        importPage("lease", 1)
        val saved = savePdfAndAwaitArchive(2)
        // The drawn text must come back from OCR. The extracted text is the failure message, to
        // show what was read.
        assertTrue(saved.fullExtractedText, saved.fullExtractedText.contains("قرارداد"))

        composeRule.onNodeWithContentDescription("بازگشت").performClick()
        composeRule.onNodeWithText("بازگشت به دوربین (حفظ برگه ها)").performClick()
        composeRule.onNodeWithContentDescription("بایگانی اسناد اسکن شده").performClick()
        waitForText("رسید بانکی")
        // Searching for a word from the drawn line must hide the other document and still list the
        // scan.
        composeRule.onNode(hasSetTextAction()).performTextInput("اجاره")
        awaitReal(10_000) { composeRule.onAllNodesWithText("رسید بانکی").fetchSemanticsNodes().isEmpty() }
        waitForText(saved.documentName)

        composeRule.onNodeWithContentDescription("حذف سند").performClick()
        // Deleting the only match leaves the empty-search text. Clearing the search must bring
        // back the other document, and it must be the only row left in the table.
        waitForText("سندی یافت نشد")
        composeRule.onNode(hasSetTextAction()).performTextClearance()
        waitForText("رسید بانکی")
        assertEquals(listOf("رسید بانکی"), runBlocking { dao.getAllScannedDocumentsList() }.map { it.documentName })
    }

    @Test
    fun deletedPageIsLeftOutOfTheGallerySave() {
        showScreen()
        importPage("one", 1)
        addAnotherPage("two", 2)
        // Removes the page now shown, the second, after confirmation. The counter must drop to 1
        // of 1.
        composeRule.onNodeWithContentDescription("حذف این برگه").performClick()
        composeRule.onNodeWithText("بله، حذف شود").performClick()
        waitForText("برگه 1 از 1")

        save("ذخیره به صورت عکس در گالری")
        awaitReal { ShadowToast.getTextOfLatestToast() == "تصاویر سند در گالری ذخیره شد" }
        val rows = galleryInserts()
        // Only the remaining page is written to the gallery, as one JPEG.
        assertEquals(1, rows.size)
        assertEquals("image/jpeg", rows[0].contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun freeUsersThirdScanIsBlockedWithThePaywall() {
        showScreen()
        repeat(3) { scan ->
            importPage("scan$scan", 1)
            save("ذخیره به صورت عکس در گالری")
            // Expected gallery inserts run 1, 2, 2, so the third save must add nothing. isSaving
            // is checked too, so the loop does not go on while a save is still running.
            awaitReal { galleryInserts().size == minOf(scan + 1, 2) && !isSaving() }
            composeRule.onNodeWithContentDescription("بازگشت").performClick()
            // Clears the pages so each round imports into an empty scan.
            composeRule.onNodeWithText("حذف تمام برگه ها").performClick()
        }
        assertEquals(2, galleryInserts().size)
        // The blocked third save must raise the scanner limit prompt.
        assertEquals(RestrictedFeature.DOCUMENT_SCANNER, limits.activeLimitPrompt.value)
    }

    @Test
    fun processingCropsTheSheetThenRotatesAndFlips() {
        val photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        photo.setPixel(100, 50, Color.BLACK)
        // Corner offsets are fractions of the photo. 0.25 and 0.75 of 400×200 give x from 100 to
        // 300 and y from 50 to 150, so the black pixel at (100,50) is the crop's top-left.
        val out = processAndCropBitmap(
            photo, ScannerFilter.ORIGINAL, 90f, isFlippedHorizontal = true, isFlippedVertical = false,
            topLeft = Offset(0.25f, 0.25f), topRight = Offset(0.75f, 0.25f),
            bottomLeft = Offset(0.25f, 0.75f), bottomRight = Offset(0.75f, 0.75f), isCropApplied = true
        )
        // The 200×100 crop, turned a quarter: 100 wide, 200 tall.
        assertEquals(100 to 200, out.width to out.height)
        // (0,0) of the crop, flipped to (199,0), then turned 90° clockwise, ends at (99,199).
        assertTrue(Color.red(out.getPixel(99, 199)) < 128)
    }
}
