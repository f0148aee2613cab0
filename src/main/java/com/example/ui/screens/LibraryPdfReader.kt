package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Book
import com.example.data.BookDao
import com.example.data.BookPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val ReaderS = `ComposableSingletons$LibraryScreenKt`

/**
 * The in-app reader ("LuxuryPdfReader"): PDF pages through PdfRenderer where it opens, and the
 * stored page text below each page (the whole page for text books and where no renderer opens).
 */
@Composable
internal fun LuxuryPdfReader(book: Book, initialPage: Int, bookDao: BookDao, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pdfRenderer = remember(book.id) { mutableStateOf<PdfRenderer?>(null) }
    val textPages = remember(book.id) { mutableStateOf<List<BookPage>>(emptyList()) }
    var loaded by remember(book.id) { mutableStateOf(false) }
    val currentPageIndex = remember(book.id) { mutableIntStateOf(initialPage.coerceAtLeast(0)) }
    val currentPageBitmap = remember(book.id) { mutableStateOf<Bitmap?>(null) }
    var maxWidthPx by remember { mutableIntStateOf(0) }
    var inBookQuery by remember(book.id) { mutableStateOf("") }
    var inBookHits by remember(book.id) { mutableStateOf<List<BookPage>>(emptyList()) }
    var searchJob by remember(book.id) { mutableStateOf<Job?>(null) }
    var showGoTo by remember { mutableStateOf(false) }
    val scale = remember(book.id) { mutableFloatStateOf(1f) }
    val offset = remember(book.id) { mutableStateOf(Offset.Zero) }

    DisposableEffect(book.id) { PdfRendererDisposable(pdfRenderer) }
    LaunchedEffect(book.id) {
        textPages.value = withContext(Dispatchers.IO) { bookDao.getPagesListForBook(book.id) }
        val path = book.filePath
        if (path != null) {
            pdfRenderer.value = withContext(Dispatchers.IO) {
                try {
                    openedRenderer(book, context, path)
                } catch (e: Throwable) {
                    // PdfRenderer's native code may be missing (e.g. on a JVM host): read the text.
                    Log.w("LuxuryPdfReader", "PdfRenderer unavailable: ${e.message}")
                    null
                }
            }
            pdfRenderer.value?.let { renderPage(maxWidthPx, book, it, currentPageIndex, currentPageBitmap) }
        }
        loaded = true
    }

    val pageCount = pdfRenderer.value?.pageCount ?: ((textPages.value.maxOfOrNull { it.pageNumber } ?: 0) + 1)
    val currentText = textPages.value.find { it.pageNumber == currentPageIndex.intValue }?.content.orEmpty()

    LaunchedEffect(currentPageIndex.intValue, maxWidthPx, loaded) {
        if (!loaded) return@LaunchedEffect
        renderCurrentPdfPage(pdfRenderer, currentPageIndex, maxWidthPx, book, currentPageBitmap)
        recordPageAccess(context, book, currentText, currentPageIndex)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ReaderS.readerBackIcon)
            Text(book.title, Modifier.weight(1f), color = LuxuryGoldChampagne, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        OutlinedTextField(
            value = inBookQuery,
            onValueChange = { q ->
                inBookQuery = q
                searchJob?.cancel()
                searchJob = scope.launch {
                    inBookHits = if (q.isBlank()) emptyList() else withContext(Dispatchers.IO) {
                        bookDao.searchInsideBook(book.id, "%${q.trim()}%")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            placeholder = ReaderS.pageSearchPlaceholder,
            leadingIcon = ReaderS.pageSearchIcon,
            trailingIcon = if (inBookQuery.isNotEmpty()) {
                {
                    IconButton(onClick = {
                        inBookQuery = ""
                        searchJob?.cancel()
                        inBookHits = emptyList()
                    }, content = ReaderS.clearPageSearchIcon)
                }
            } else null,
            singleLine = true
        )
        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = LuxuryGoldChampagne) }
        } else {
            val pagerState = rememberPagerState(initialPage = currentPageIndex.intValue.coerceIn(0, pageCount - 1)) { pageCount }
            if (inBookHits.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    inBookHits.forEach { hit ->
                        SuggestionChip(
                            onClick = { scope.launch { scrollPagerToPage(pagerState, hit.pageNumber) } },
                            label = { Text("صفحه ${hit.pageNumber + 1}", fontSize = 11.sp) }
                        )
                    }
                }
            }
            LaunchedEffect(pagerState.currentPage) {
                currentPageIndex.intValue = pagerState.currentPage
                scale.floatValue = 1f
                offset.value = Offset.Zero
            }
            val density = LocalDensity.current
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    val widthPx = with(density) { maxWidth.roundToPx() }
                    LaunchedEffect(widthPx) { maxWidthPx = widthPx }
                    val pageScrollState = rememberScrollState()
                    LaunchedEffect(pagerState.currentPage) {
                        if (page == pagerState.currentPage) scrollToTop(pageScrollState)
                    }
                    Column(Modifier.fillMaxSize().verticalScroll(pageScrollState).padding(10.dp)) {
                        val bitmap = currentPageBitmap.value
                        if (page == currentPageIndex.intValue && bitmap != null && pdfRenderer.value != null) {
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "صفحه ${page + 1}",
                                modifier = Modifier.fillMaxWidth()
                                    .pointerInput(Unit) { detectPdfGestures(scale, offset) }
                                    .graphicsLayer(
                                        scaleX = scale.floatValue,
                                        scaleY = scale.floatValue,
                                        translationX = offset.value.x,
                                        translationY = offset.value.y
                                    ),
                                contentScale = ContentScale.FillWidth
                            )
                        }
                        val text = textPages.value.find { it.pageNumber == page }?.content
                        if (text != null) {
                            Text(text, Modifier.padding(top = 8.dp), color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
                        }
                    }
                }
            }
            Text(
                "صفحه ${pagerState.currentPage + 1} از $pageCount",
                Modifier.padding(bottom = 100.dp).fillMaxWidth().clickable { showGoTo = true }.padding(12.dp),
                color = LuxuryGoldChampagne,
                fontSize = 12.sp
            )
            if (showGoTo) {
                var pageInput by remember { mutableStateOf("") }
                AlertDialog(
                    onDismissRequest = { showGoTo = false },
                    title = ReaderS.goToPageTitle,
                    text = {
                        OutlinedTextField(
                            pageInput,
                            { pageInput = it },
                            label = ReaderS.pageNumberLabel,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            val target = pageInput.filter { it.isDigit() }.take(6).fold(0) { acc, c -> acc * 10 + c.digitToInt() }
                            showGoTo = false
                            if (target in 1..pageCount) scope.launch { scrollPagerToPage(pagerState, target - 1) }
                        }, content = ReaderS.confirmGoToPageText)
                    },
                    dismissButton = { TextButton(onClick = { showGoTo = false }, content = ReaderS.cancelGoToPageText) },
                    containerColor = LuxuryCardBg
                )
            }
        }
    }
}
