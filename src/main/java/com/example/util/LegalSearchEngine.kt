package com.example.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.example.data.Book
import com.example.data.BookPageSearchResult
import com.example.data.LawArticle
import com.example.data.LegalDocumentOfflineCacheManager
import java.util.concurrent.ConcurrentHashMap

/**
 * موتور جستجوی متون پارسی (لوکال و آفلاین)
 * - نرمال‌سازی حروف و ارقام پارسی، عربی و انگلیسی و شناسایی شماره ماده در کوئری
 * - تطابق عبارت کامل، همه کلمات یا هر کلمه، با حذف حروف اضافه
 * - امتیازدهی بر اساس محل تطابق و دفعات مراجعه کاربر
 * - حافظه نهان ایندکس‌های نرمال‌شده مواد قانونی و صفحات کتاب
 * - فیلترهای دسته‌بندی، قانون، علاقه‌مندی و منبع کتاب
 */
object LegalSearchEngine {

    // کلمات عطف و حروف اضافه پارسی که از توکن‌های کلیدی حذف می‌شوند
    private val stopWords = setOf(
        "از", "به", "با", "در", "بر", "برای", "تا", "که", "را", "این", "آن", "و", "یا", "هر"
    )

    // الگوهای تقسیم‌کننده کلمات، فارغ از نوع فاصله و علامت‌های نگارشی
    private val tokenSplitRegex = Regex("[\\s،,؛;\\-+/\\\\|()\\[\\]«»\"']+")

    // الگوی استخراج اعداد مواد قانونی در کل متن (چه همراه با اصل/ماده و چه به تنهایی)
    private val digitsRegex = Regex("(?:ماده|اصل)?\\s*(\\d+)")

    // الگوی شکست خط و تب
    private val lineBreakRegex = Regex("[\\r\\n\\t]+")

    // ایندکس‌های نرمال‌شده و کش‌شده مواد قانونی و صفحات کتاب‌ها
    private val articleIndexCache = ConcurrentHashMap<Long, NormalizedArticleIndex>(6500)
    private val bookPageIndexCache = ConcurrentHashMap<String, NormalizedBookPageIndex>(2048)

    /**
     * نرمال‌سازی متون پارسی:
     * ۱. یکسان‌سازی حروف مشابه (ي/ئ/ى -> ی) و (ك -> ک) و (ة/ۀ -> ه)
     * ۲. یکسان‌سازی الف‌ها (أ/إ/آ/ٱ -> ا) و (ؤ -> و)
     * ۳. تبدیل ارقام پارسی و عربی به ارقام لاتین (0-9)
     * ۴. تبدیل فاصله‌های مجازی (ZWNJ: \u200c) و نویسه‌های فاصله به فاصله و حذف اعراب و کشیده
     *    (در حالت preserveLength اعراب و کشیده به فاصله تبدیل می‌شوند تا طول متن حفظ شود)
     * ۵. کوچک‌کردن حروف لاتین و ادغام فاصله‌های پشت‌سرهم وقتی preserveLength غیرفعال است
     */
    fun normalizePersianText(input: String, preserveLength: Boolean = false): String {
        // Every mapped character is exactly one Char, including the lowercaseChar result, so with
        // preserveLength the output has the same length as the input and index i in one string is
        // index i in the other; the snippet and highlight code rely on this.
        if (input.isEmpty()) return ""
        val sb = StringBuilder(input.length)
        // Starting as true drops any leading whitespace, so the collapsed output never begins with
        // a space.
        var lastAppendedSpace = true // پرهیز از افزودن فاصله‌های تکراری و ابتدای جمله‌ها

        for (i in input.indices) {
            val ch = input[i]
            // ۱. نگاشت حروف ناهمگون عربی و پارسی
            val mappedChar: Char? = when (ch) {
                'ي', 'ئ', 'ى', 'ی' -> 'ی'
                'ك', 'ک' -> 'ک'
                'ة', 'ۀ', 'ه' -> 'ه'
                'أ', 'إ', 'آ', 'ٱ', 'ا' -> 'ا'
                'ؤ', 'و' -> 'و'
                '٠', '۰' -> '0'
                '١', '۱' -> '1'
                '٢', '۲' -> '2'
                '٣', '۳' -> '3'
                '٤', '۴' -> '4'
                '٥', '۵' -> '5'
                '٦', '۶' -> '6'
                '٧', '۷' -> '7'
                '٨', '۸' -> '8'
                '٩', '۹' -> '9'
                // ۲. تبدیل فاصله‌های مجازی پارسی (ZWNJ) و نویسه‌های فاصله به فاصله
                '\u200c', '\u200b', '\u00A0', '\t', '\r', '\n', ' ' -> ' '
                // حذف اعراب عربی و پارسی، الف خنجری و کشیده
                in '\u064B'..'\u065F', '\u0670', '\u0640' -> if (preserveLength) ' ' else null
                else -> ch.lowercaseChar()
            }
            
            // A null result means the character is dropped, which only happens for diacritics and
            // tatweel when preserveLength is false.
            if (mappedChar != null) {
                if (preserveLength) {
                    sb.append(mappedChar)
                } else {
                    // جلوگیری از فاصله‌های پشت‌سرهم
                    if (mappedChar == ' ') {
                        if (!lastAppendedSpace) {
                            sb.append(' ')
                            lastAppendedSpace = true
                        }
                    } else {
                        sb.append(mappedChar)
                        lastAppendedSpace = false
                    }
                }
            }
        }
        // حذف فاصله انتهایی در نسخه مطلوب
        if (!preserveLength && sb.isNotEmpty() && sb[sb.length - 1] == ' ') {
            sb.setLength(sb.length - 1)
        }
        return sb.toString()
    }

    /**
     * جایگزینی یکنواخت اعداد لاتین یا عربی با معادل پارسی آن‌ها در رابط کاربری
     */
    fun toPersianDigits(input: String): String {
        val persianDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        val sb = StringBuilder(input.length)
        for (ch in input) {
            // 48..57 are ASCII digits and 1632..1641 are Arabic-Indic digits; Persian digits
            // already fall through unchanged.
            when (val code = ch.code) {
                in 48..57 -> sb.append(persianDigits[code - 48]) // ۰-۹
                in 1632..1641 -> sb.append(persianDigits[code - 1632]) // ۰-۹ عربی
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * تجزیه کوئری کاربر به کلمات کلیدی نرمال‌شده و بدون تکرار
     */
    fun tokenizeQuery(rawQuery: String): List<String> {
        val normalizedFull = normalizePersianText(rawQuery, false)
        if (normalizedFull.isBlank()) return emptyList()
        val tokens = tokenSplitRegex.split(normalizedFull)
            .map { it.trim() }
            .filter { it.isNotBlank() }

        // A single token is returned as is, even if it is a stop word or one letter long.
        if (tokens.size <= 1) return tokens

        // حذف حروف اضافه و توکن‌های تک‌حرفی، مگر آنکه تماماً عدد باشند
        val filtered = tokens.filter { token ->
            (token.length > 1 && !stopWords.contains(token)) || token.all { it.isDigit() }
        }
        // If filtering removes everything, the unfiltered tokens are used so a query of only stop
        // words still searches.
        return if (filtered.isNotEmpty()) filtered.distinct() else tokens.distinct()
    }

    /**
     * استخراج هوشمند شماره ماده جهت شناسایی هدفمند جستجو
     */
    fun extractArticleNumberFromQuery(rawQuery: String): String? {
        val normalized = normalizePersianText(rawQuery, false)
        // The prefix is optional, so this returns the first run of digits anywhere in the query;
        // digits are already Latin after normalization.
        val match = digitsRegex.find(normalized)
        return match?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    /**
     * پیش‌پردازش و گرم‌کردن حافظه نهان ایندکس‌های جستجو
     */
    fun prewarmIndex(articles: List<LawArticle>, bookPages: List<BookPageSearchResult>) {
        for (article in articles) {
            getOrBuildArticleIndex(article)
        }
        for (page in bookPages) {
            getOrBuildBookPageIndex(page)
        }
    }

    private fun getOrBuildArticleIndex(article: LawArticle): NormalizedArticleIndex {
        // Only title, content, userNote and note feed the signature; while those four are
        // unchanged, a cached index is returned even if other fields such as tags or chapter
        // differ.
        val signatureHash = ((article.title.hashCode() * 31 +
                article.content.hashCode()) * 31 +
                article.userNote.hashCode()) * 31 +
                article.note.hashCode()

        // Articles with id zero or below are never cached and are re-normalized on every call.
        if (article.id > 0) {
            val cached = articleIndexCache[article.id]
            if (cached != null && cached.signatureHash == signatureHash) {
                return cached
            }
        }

        val normArticleNum = normalizePersianText(article.articleNumber, false)
        val normTitle = normalizePersianText(article.title, false)
        val normLawTitle = normalizePersianText(article.lawTitle, false)
        val normChapter = normalizePersianText(article.chapter, false)
        val normContent = normalizePersianText(article.content, false)
        val normNote = normalizePersianText(article.note, false)
        val normUserNote = normalizePersianText(article.userNote, false)
        val normTags = normalizePersianText(article.tags, false)

        val estimatedSize = normArticleNum.length + normTitle.length + normLawTitle.length +
                normContent.length + normNote.length + 32
        val sb = StringBuilder(estimatedSize)
        sb.append(normArticleNum).append(' ')
        // The integer form is added next to the text number, so a digit keyword can match it even
        // when articleNumber is written another way.
        sb.append(article.articleNumberInt).append(' ')
        sb.append(normTitle).append(' ')
        sb.append(normLawTitle).append(' ')
        sb.append(normChapter).append(' ')
        sb.append(normContent).append(' ')
        sb.append(normNote).append(' ')
        sb.append(normUserNote).append(' ')
        sb.append(normTags)
        
        val index = NormalizedArticleIndex(
            signatureHash = signatureHash,
            normArticleNum = normArticleNum,
            normTitle = normTitle,
            normLawTitle = normLawTitle,
            normChapter = normChapter,
            normContent = normContent,
            normNote = normNote,
            normUserNote = normUserNote,
            normTags = normTags,
            combinedSearchable = sb.toString()
        )

        if (article.id > 0) {
            articleIndexCache[article.id] = index
        }
        return index
    }

    private fun getOrBuildBookPageIndex(page: BookPageSearchResult): NormalizedBookPageIndex {
        // Key is book id plus zero-based page number; the signature only covers bookTitle and
        // content.
        val cacheKey = "${page.bookId}_${page.pageNumber}"
        val signatureHash = page.bookTitle.hashCode() * 31 + page.content.hashCode()

        val cached = bookPageIndexCache[cacheKey]
        if (cached != null && cached.signatureHash == signatureHash) {
            return cached
        }

        val normBookTitle = normalizePersianText(page.bookTitle, false)
        val normContent = normalizePersianText(page.content, false)
        // The page is stored one-based after the word for page, so a query for page 5 matches
        // pageNumber 4.
        val combined = normBookTitle + " " + normContent + " صفحه " + (page.pageNumber + 1)
        
        val index = NormalizedBookPageIndex(
            signatureHash = signatureHash,
            normTitle = normBookTitle,
            normContent = normContent,
            combined = combined
        )
        bookPageIndexCache[cacheKey] = index
        return index
    }

    private fun calculateArticleKeywordScore(
        keywords: List<String>,
        normalizedFullQuery: String,
        queryDigits: String?,
        article: LawArticle,
        idx: NormalizedArticleIndex
    ): Int {
        // ۱. امتیاز پایه، یا امتیاز بالا در صورت مطابقت دقیق شماره ماده
        var score = if (queryDigits != null && article.articleNumberInt.toString() == queryDigits) {
            1000
        } else {
            100
        }

        // ۲. پاداش وجود کل عبارت در عنوان یا متن
        if (idx.normTitle.contains(normalizedFullQuery)) {
            score += 400
        }
        if (idx.normContent.contains(normalizedFullQuery)) {
            score += 300
        }

        // ۳. محاسبه وزنی و جایگاهی کلمات جدا شده
        for (kw in keywords) {
            // کلمات کلیدی در شماره ماده
            if (idx.normArticleNum == kw || idx.normArticleNum == "ماده " + kw) {
                score += 450
            } else if (idx.normArticleNum.contains(kw)) {
                score += 200
            }

            // کلمات کلیدی در عنوان ماده
            if (idx.normTitle.contains(kw)) {
                score += 160
            }

            // کلمات کلیدی در نام قانون
            if (idx.normLawTitle.contains(kw)) {
                score += 70
            }

            // کلمات کلیدی در متن حقوقی صرفاً ماده
            if (idx.normContent.contains(kw)) {
                score += 110
            }

            // کلمات کلیدی در یادداشت‌های توضیحی و یادداشت‌های شخصی کاربر
            if (idx.normNote.contains(kw)) {
                score += 80
            }
            if (idx.normUserNote.contains(kw)) {
                score += 90
            }
        }

        // ۴. پاداش دفعات مراجعه کاربر (حداکثر ۱۰ بار)
        val accessCount = LegalDocumentOfflineCacheManager.getArticleAccessCount(article.id)
        if (accessCount > 0) {
            // The access bonus is capped at 10 visits, so at most 200 points.
            score += accessCount.coerceAtMost(10) * 20
        }

        return score
    }

    /**
     * سامانه جستجوی پیشرفته بر روی لیست قوانین و مواد قانونی
     */
    fun searchLawArticles(
        articles: List<LawArticle>,
        rawQuery: String,
        matchMode: LegalSearchMatchMode = LegalSearchMatchMode.ALL_KEYWORDS,
        selectedCategory: String = "همه",
        selectedLaw: String = "همه",
        onlyFavorites: Boolean = false
    ): List<LawArticle> {
        // ۱. فیلتر مقدماتی بر اساس علاقه‌مندی، دسته‌بندی و قانون
        var filteredBase = articles
        // The literal for "all" is a sentinel meaning no filter on that field.
        if (onlyFavorites || selectedCategory != "همه" || selectedLaw != "همه") {
            filteredBase = articles.filter { article ->
                val matchFav = (!onlyFavorites || article.isFavorite)
                val matchCat = (selectedCategory == "همه" || article.category == selectedCategory)
                val matchLaw = (selectedLaw == "همه" || article.lawTitle == selectedLaw)
                matchFav && matchCat && matchLaw
            }
        }

        val queryTrim = rawQuery.trim()
        // A blank query returns the filtered articles in their input order, without scoring.
        if (queryTrim.isBlank()) {
            return filteredBase
        }

        val normalizedFullQuery = normalizePersianText(queryTrim, false)
        val keywords = tokenizeQuery(queryTrim)
        val queryMatchDigits = extractArticleNumberFromQuery(queryTrim)

        if (keywords.isEmpty() && normalizedFullQuery.isBlank()) {
            return filteredBase
        }

        val matchedList = ArrayList<Pair<LawArticle, Int>>(64)

        for (article in filteredBase) {
            val idx = getOrBuildArticleIndex(article)
            var isMatch = false
            var score = 0

            when (matchMode) {
                LegalSearchMatchMode.ARTICLE_NUMBER -> {
                    if (queryMatchDigits != null) {
                        val isExactDigitMatch = article.articleNumberInt.toString() == queryMatchDigits
                        val containsDigitSubstring = idx.normArticleNum.contains(queryMatchDigits)
                        val containsGeneralMatadDigit = idx.normContent.contains("ماده " + queryMatchDigits)
                            || idx.normNote.contains("ماده " + queryMatchDigits)

                        if (isExactDigitMatch) {
                            score = 1000
                            isMatch = true
                        } else if (containsDigitSubstring) {
                            score = 500
                            isMatch = true
                        } else if (containsGeneralMatadDigit) {
                            score = 150
                            isMatch = true
                        }
                    } else {
                        // بدون عدد در کوئری، کل عبارت در شماره یا عنوان ماده جستجو می‌شود
                        if (idx.normArticleNum.contains(normalizedFullQuery)
                            || idx.normTitle.contains(normalizedFullQuery)
                        ) {
                            isMatch = true
                            score = 300
                        }
                    }
                }
                LegalSearchMatchMode.EXACT_PHRASE -> {
                    val matchedTitle = idx.normTitle.contains(normalizedFullQuery)
                    val matchedNum = idx.normArticleNum.contains(normalizedFullQuery)
                    val matchedBody = idx.normContent.contains(normalizedFullQuery)
                    val matchedNote = idx.normNote.contains(normalizedFullQuery)
                    val matchedUNote = idx.normUserNote.contains(normalizedFullQuery)
                    val matchedLawC = idx.normLawTitle.contains(normalizedFullQuery)

                    var calcScore = 0
                    if (matchedNum) {
                        calcScore += 500
                    }
                    if (matchedTitle) {
                        calcScore += 350
                    }
                    if (matchedBody) {
                        calcScore += 250
                    }
                    if (matchedNote) {
                        calcScore += 150
                    }
                    if (matchedUNote) {
                        calcScore += 120
                    }
                    if (matchedLawC) {
                        calcScore += 80
                    }

                    if (calcScore > 0) {
                        isMatch = true
                        score = calcScore
                    }
                }
                LegalSearchMatchMode.ALL_KEYWORDS -> {
                    // همه کلمات باید در ایندکس ادغام‌شده وجود داشته باشند
                    val allKeywordsMatched = keywords.all { kw -> idx.combinedSearchable.contains(kw) }
                    if (allKeywordsMatched) {
                        isMatch = true
                        score = calculateArticleKeywordScore(keywords, normalizedFullQuery, queryMatchDigits, article, idx)
                    }
                }
                LegalSearchMatchMode.ANY_KEYWORD -> {
                    // Example: two of three keywords found gives 240 plus the per-keyword score
                    // computed over those two keywords only.
                    val matchedCount = keywords.count { kw -> idx.combinedSearchable.contains(kw) }
                    if (matchedCount > 0) {
                        isMatch = true
                        // امتیاز بیشتر برای تطابق کلمات بیشتر
                        val matchedKws = keywords.filter { kw -> idx.combinedSearchable.contains(kw) }
                        // Only matched keywords are passed, so unmatched words add no per-field
                        // bonus.
                        score = matchedCount * 120 + calculateArticleKeywordScore(matchedKws, normalizedFullQuery, queryMatchDigits, article, idx)
                    }
                }
            }

            // The score check keeps items with a zero total out of the results.
            if (isMatch && score > 0) {
                matchedList.add(Pair(article, score))
            }
        }

        // مرتب‌سازی نزولی بر اساس امتیاز، سپس نام قانون و شماره ماده
        matchedList.sortWith(
            compareByDescending<Pair<LawArticle, Int>> { it.second }
                .thenBy { it.first.lawTitle }
                .thenBy { it.first.articleNumberInt }
        )
        return matchedList.map { it.first }
    }

    /**
     * فیلتر کردن و تفکیک سریع فهرست کتاب‌ها و جزوات قانونی بر اساس شاخصه‌های منبع
     */
    fun filterBooksBySource(books: List<Book>, sourceFilter: BookSourceFilter): List<Book> {
        return when (sourceFilter) {
            BookSourceFilter.ALL -> books
            BookSourceFilter.BUILT_IN -> books.filter { it.isAsset }
            BookSourceFilter.USER_ADDED -> books.filter { !it.isAsset }
            BookSourceFilter.FREQUENT_OFFLINE -> {
                // User-added books are always kept in this filter, whether or not any of their
                // pages are cached.
                val cachedIds = LegalDocumentOfflineCacheManager.getCachedBookPages()
                    .map { it.bookId }
                    .toSet()
                // کتاب‌های کاربری همواره نگه داشته می‌شوند
                // همچنین کتاب‌هایی که صفحاتشان در حافظه نهان است یا نشان‌شده‌اند
                books.filter { book ->
                    cachedIds.contains(book.id) || book.isFavorite || !book.isAsset
                }
            }
        }
    }

    /**
     * سامانه جستجوی پیشرفته بر روی لیست محتوای صفحات کتاب‌های حقوقی
     */
    fun searchBookPages(
        allPages: List<BookPageSearchResult>,
        rawQuery: String,
        matchMode: LegalSearchMatchMode = LegalSearchMatchMode.ALL_KEYWORDS,
        sourceFilter: BookSourceFilter = BookSourceFilter.ALL,
        maxResults: Int = 80
    ): List<RankedBookPageSearchResult> {
        data class PreliminaryMatch(
            val page: BookPageSearchResult,
            val score: Int,
            val matchedKeywords: List<String>
        )

        // ۱. فیلتر اولیه صفحات بر اساس منبع
        val filteredByFilePool = when (sourceFilter) {
            BookSourceFilter.ALL -> allPages
            BookSourceFilter.BUILT_IN -> allPages.filter { it.isAsset }
            BookSourceFilter.USER_ADDED -> allPages.filter { !it.isAsset }
            BookSourceFilter.FREQUENT_OFFLINE -> {
                val cached = LegalDocumentOfflineCacheManager.getCachedBookPages()
                // صفحات کش‌شده‌ای که در فهرست موجودند؛ در غیر این صورت خود صفحات کش‌شده
                val cKeys = cached.map { "${it.bookId}_${it.pageNumber}" }.toSet()
                // Pages are matched by book id and page number, not by object identity.
                val intersection = allPages.filter { p -> cKeys.contains("${p.bookId}_${p.pageNumber}") }
                // When none of the given pages are cached, the cached pages themselves are
                // searched, so results may include pages not in allPages.
                if (intersection.isNotEmpty()) intersection else cached
            }
        }

        val queryTrim = rawQuery.trim()
        // Unlike the article search, a blank query yields no pages at all.
        if (queryTrim.isBlank()) {
            return emptyList()
        }

        val normalizedFullQuery = normalizePersianText(queryTrim, false)
        val keywords = tokenizeQuery(queryTrim)
        val queryMatchDigits = extractArticleNumberFromQuery(queryTrim)

        if (keywords.isEmpty() && normalizedFullQuery.isBlank()) {
            return emptyList()
        }

        val matchedList = ArrayList<PreliminaryMatch>(64)

        for (page in filteredByFilePool) {
            val idx = getOrBuildBookPageIndex(page)
            val matchedKeywords = ArrayList<String>(keywords.size.coerceAtLeast(1))
            var isMatch = false
            var score = 0

            when (matchMode) {
                LegalSearchMatchMode.ARTICLE_NUMBER -> {
                    // تطبیق عبارت «ماده X»، خود عدد یا شماره صفحه
                    val digitKey = queryMatchDigits ?: normalizedFullQuery
                    val articleFormat = "ماده " + digitKey
                    val hasArticleLabel = idx.normContent.contains(articleFormat)
                    val hasGeneralDigitText = idx.normContent.contains(digitKey) || 
                        (page.pageNumber + 1).toString() == digitKey

                    if (hasArticleLabel) {
                        isMatch = true
                        score = 600
                        matchedKeywords.add(articleFormat)
                    } else if (hasGeneralDigitText) {
                        isMatch = true
                        score = 200
                        matchedKeywords.add(digitKey)
                    }
                }
                LegalSearchMatchMode.EXACT_PHRASE -> {
                    val foundInBody = idx.normContent.contains(normalizedFullQuery)
                    val foundInTitle = idx.normTitle.contains(normalizedFullQuery)
                    if (foundInBody) {
                        isMatch = true
                        score += 450
                    }
                    if (foundInTitle) {
                        isMatch = true
                        score += 250
                    }
                    if (foundInBody || foundInTitle) {
                        // The raw trimmed query is recorded; the snippet code normalizes keywords
                        // before searching.
                        matchedKeywords.add(queryTrim)
                    }
                }
                LegalSearchMatchMode.ALL_KEYWORDS -> {
                    // همه کلمات باید در ایندکس یکپارچه صفحه وجود داشته باشند
                    val hasAll = keywords.all { kw -> idx.combined.contains(kw) }
                    if (hasAll) {
                        isMatch = true
                        // امتیاز بیشتر اگر کل عبارت در متن صفحه باشد
                        score += if (idx.normContent.contains(normalizedFullQuery)) 450 else 200
                        if (idx.normTitle.contains(normalizedFullQuery)) score += 180
                        keywords.forEach { kw ->
                            matchedKeywords.add(kw)
                            if (idx.normContent.contains(kw)) score += 90
                            if (idx.normTitle.contains(kw)) score += 70
                        }
                        if (!page.isAsset) {
                            score += 15 // امتیاز اضافه برای کتاب‌های افزوده‌شده کاربر
                        }
                    }
                }
                LegalSearchMatchMode.ANY_KEYWORD -> {
                    var anyHits = 0
                    keywords.forEach { kw ->
                        if (idx.combined.contains(kw)) {
                            isMatch = true
                            anyHits++
                            matchedKeywords.add(kw)
                            score += if (idx.normContent.contains(kw)) 100 else 0
                            score += if (idx.normTitle.contains(kw)) 70 else 0
                        }
                    }
                    // The full-coverage bonus needs at least two keywords, so a one-word query
                    // never gets it.
                    if (anyHits == keywords.size && keywords.size > 1) {
                        score += 200
                    }
                }
            }

            if (isMatch && score > 0) {
                // اگر کلمه تطابق‌یافته‌ای ثبت نشده باشد، کلمات کوئری برگردانده می‌شوند
                val resolvedList = if (matchedKeywords.isEmpty()) keywords else matchedKeywords
                matchedList.add(
                    PreliminaryMatch(
                        page = page,
                        score = score,
                        matchedKeywords = resolvedList
                    )
                )
            }
        }

        // مرتب‌سازی بر اساس امتیاز، سپس عنوان کتاب و شماره صفحه
        return matchedList
            .sortedWith(
                compareByDescending<PreliminaryMatch> { it.score }
                    .thenBy { it.page.bookTitle }
                    .thenBy { it.page.pageNumber }
            )
            .take(maxResults)
            .map { p ->
                RankedBookPageSearchResult(
                    result = p.page,
                    score = p.score,
                    matchedKeywords = p.matchedKeywords,
                    snippet = extractSmartSnippet(p.page.content, queryTrim, p.matchedKeywords, 55)
                )
            }
    }

    /**
     * استخراج بخشی از متن حول محل تطابق کوئری یا کلمات کلیدی جهت نمایش
     */
    fun extractSmartSnippet(
        originalText: String,
        rawQuery: String,
        keywords: List<String> = tokenizeQuery(rawQuery),
        windowRadius: Int = 55
    ): String {
        val cleanText = originalText.replace(lineBreakRegex, " ").trim()
        if (cleanText.isEmpty()) return ""

        // نرمال‌سازی با حفظ طول تا اندیس‌ها با متن اصلی یکسان بمانند
        val normalizedBody = normalizePersianText(cleanText, true)
        val queryTarget = normalizePersianText(rawQuery.trim(), false)
        
        var foundIdx = -1
        var matchedLen = 0

        if (queryTarget.isNotEmpty()) {
            foundIdx = normalizedBody.indexOf(queryTarget)
            if (foundIdx >= 0) {
                matchedLen = queryTarget.length
            }
        }

        // در صورت نیافتن کل عبارت، اولین کلمه کلیدی یافت‌شده
        if (foundIdx < 0) {
            for (kw in keywords) {
                val targetKw = normalizePersianText(kw, false)
                if (targetKw.isNotEmpty()) {
                    val hitIndex = normalizedBody.indexOf(targetKw)
                    if (hitIndex >= 0) {
                        foundIdx = hitIndex
                        matchedLen = targetKw.length
                        break
                    }
                }
            }
        }

        if (foundIdx >= 0) {
            val from = (foundIdx - windowRadius).coerceAtLeast(0)
            // Example: a hit at 10 with length 5 and radius 55 gives from 0 and to min(70,
            // length), so no leading ellipsis is added.
            val to = (foundIdx + matchedLen + windowRadius).coerceAtMost(cleanText.length)
            
            val backIcon = if (from > 0) "..." else ""
            val fwdIcon = if (to < cleanText.length) "..." else ""

            val window = cleanText.substring(from, to)
            return "$backIcon${window.trim()}$fwdIcon"
        }

        // در صورت عدم تطابق، ابتدای متن
        val safeWin = (windowRadius * 2).coerceAtMost(cleanText.length)
        // With no match, up to twice the radius from the start is shown, with an ellipsis only
        // when text was cut.
        return cleanText.take(safeWin).trim() + (if (cleanText.length > safeWin) "..." else "")
    }

    /**
     * برجسته‌سازی عبارت و کلمات کوئری در متن با رنگ پس‌زمینه، رنگ متن و وزن پررنگ
     */
    fun highlightKeywordsAnnotated(
        fullText: String,
        rawQuery: String,
        highlightBackground: Color,
        highlightTextColor: Color = Color(0xFF08090C)
    ): AnnotatedString {
        // A blank query means no highlighting, and an empty text is returned as is.
        if (fullText.isEmpty() || rawQuery.isBlank()) return AnnotatedString(fullText)

        // نرمال‌سازی با حفظ طول برای تطابق اندیس‌ها با متن اصلی
        val normalizedBase = normalizePersianText(fullText, true)
        val queryTarget = normalizePersianText(rawQuery.trim(), false)
        val keywords = tokenizeQuery(rawQuery)

        val allTargetTokens = mutableListOf<String>()
        if (queryTarget.isNotBlank()) allTargetTokens.add(queryTarget)
        allTargetTokens.addAll(keywords.map { normalizePersianText(it, false) }.filter { it.isNotBlank() })

        // Longest tokens are tried first; since the mask is a union, the final highlighted set is
        // the same in any order.
        val diffTokens = allTargetTokens.distinct().sortedByDescending { it.length }
        if (diffTokens.isEmpty()) return AnnotatedString(fullText)

        // ماسک نویسه‌های برجسته‌شده؛ تطابق‌های هم‌پوشان با هم ادغام می‌شوند
        val ranges = BooleanArray(fullText.length) { false }
        var modified = false

        for (token in diffTokens) {
            var searchIdx = 0
            while (searchIdx < normalizedBase.length) {
                val hit = normalizedBase.indexOf(token, searchIdx)
                if (hit < 0) break
                
                // علامت‌گذاری نویسه‌های تطابق در ماسک
                val finalIdx = (hit + token.length).coerceAtMost(fullText.length)
                for (i in hit until finalIdx) {
                    ranges[i] = true
                }
                modified = true
                // Advancing by the token length finds non-overlapping occurrences of the same
                // token; coerceAtLeast(1) keeps the loop moving even for a zero-length token.
                searchIdx = hit + token.length.coerceAtLeast(1)
            }
        }

        if (!modified) return AnnotatedString(fullText)

        // ساخت متن از بخش‌های پیوسته برجسته و عادی
        return buildAnnotatedString {
            var startSeg = 0
            // Each pass takes the longest run of characters sharing one highlight flag, so a
            // highlighted run gets exactly one push/pop pair and consecutive spans never split.
            while (startSeg < fullText.length) {
                val isHighlighted = ranges[startSeg]
                var endSeg = startSeg + 1
                while (endSeg < fullText.length && ranges[endSeg] == isHighlighted) {
                    endSeg++
                }
                val piece = fullText.substring(startSeg, endSeg)
                if (isHighlighted) {
                    pushStyle(
                        SpanStyle(
                            color = highlightTextColor,
                            fontWeight = FontWeight.Bold,
                            background = highlightBackground
                        )
                    )
                    append(piece)
                    pop()
                } else {
                    append(piece)
                }
                startSeg = endSeg
            }
        }
    }
}

/** Normalized search fields of one law article, reused while signatureHash is unchanged. */
private data class NormalizedArticleIndex(
    val signatureHash: Int,
    val normArticleNum: String,
    val normTitle: String,
    val normLawTitle: String,
    val normChapter: String,
    val normContent: String,
    val normNote: String,
    val normUserNote: String,
    val normTags: String,
    val combinedSearchable: String
)

/** Normalized search fields of one book page, reused while signatureHash is unchanged. */
private data class NormalizedBookPageIndex(
    val signatureHash: Int,
    val normTitle: String,
    val normContent: String,
    val combined: String
)
