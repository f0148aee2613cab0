/*
 * Fills the law-article table through LawDao when it holds fewer than MIN_REQUIRED_ARTICLES rows.
 * prepopulateLaws counts the rows, then asks loadArticlesFromAssets to stream a bundled JSON array
 * of article objects, plain or gzipped. If anything parses, the table is replaced with it. If no
 * asset yields articles, or a failure leaves the table empty, a built-in list of two seed articles
 * goes in instead. Parsing tolerates null and wrongly typed fields by falling back to empty
 * strings and zero.
 */
package com.example.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log

import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object InitialLegalLaws {
    private const val TAG = "InitialLegalLaws"
    /**
     * At this many rows or more, prepopulateLaws returns after the count. An asset that loads
     * fewer rows than this is cleared and reloaded on every later call.
     */
    private const val MIN_REQUIRED_ARTICLES = 5000

    /**
     * Runs on the IO dispatcher so the DAO calls stay off the caller's thread. seedMutex makes
     * concurrent callers take turns, so two calls never count, clear and insert at the same time.
     */
    suspend fun prepopulateLaws(context: Context? = null, lawDao: LawDao): Unit = withContext(Dispatchers.IO) {
        seedMutex.withLock {
            val currentCount = lawDao.getArticlesCount()
            // At MIN_REQUIRED_ARTICLES or more the bank counts as full. Below that, a loaded asset
            // replaces whatever is there, including the seed articles.
            if (currentCount >= MIN_REQUIRED_ARTICLES) {
                Log.d(TAG, "Laws bank already populated with $currentCount articles.")
                return@withLock
            }

            try {
                val loadedFromAssets = if (context != null) loadArticlesFromAssets(context) else emptyList()
                if (loadedFromAssets.isNotEmpty()) {
                    // The table is cleared only once the asset has loaded, so when no asset ships
                    // the rows already there (favourites, notes, user-added articles) are kept.
                    if (currentCount > 0) {
                        lawDao.clearAllArticles()
                    }
                    lawDao.insertArticles(loadedFromAssets)
                    Log.d(TAG, "Inserted ${loadedFromAssets.size} articles from assets")
                } else if (currentCount == 0) {
                    // No asset: the seed articles are the bank, inserted only into an empty table.
                    lawDao.insertArticles(getSeedArticles())
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error populating laws from assets", e)
                // The table is counted again after the failure. If the clear went through but the
                // insert threw, or the table was empty to begin with, the seed articles fill it.
                if (lawDao.getArticlesCount() == 0) {
                    lawDao.insertArticles(getSeedArticles())
                }
            }
        }
    }

    /**
     * With no context the asset load is skipped, so only an empty table gets the seed articles.
     */
    suspend fun prepopulateLaws(lawDao: LawDao) = prepopulateLaws(null, lawDao)

    // Streaming reader with explicit non-null defaults so malformed/partial
    // article objects never produce "null values to non-null type mapping" crashes.
    private fun JsonReader.safeNextString(): String =
        if (peek() == JsonToken.NULL) { nextNull(); "" } else nextString()

    /**
     * A null reads as 0. A value that nextInt rejects, such as text that is not a whole number, is
     * skipped and also reads as 0, so one bad number does not end the whole load.
     */
    private fun JsonReader.safeNextInt(): Int =
        if (peek() == JsonToken.NULL) { nextNull(); 0 } else {
            try { nextInt() } catch (_: Exception) { skipValue(); 0 }
        }

    private fun loadArticlesFromAssets(context: Context): List<LawArticle> {
        // Pre-sized so the list rarely grows while streaming. The number only sets the initial
        // capacity and is not a limit.
        val articles = ArrayList<LawArticle>(6200)
        val assetNames = listOf("laws_data.json", "laws_data.json.gz")
        // Each name is opened and closed once to test that it exists. The plain file is tried
        // before the gzip one, so if both ship the plain one is used.
        val assetName = assetNames.firstOrNull { name ->
            try { context.assets.open(name).close(); true } catch (_: Exception) { false }
        }

        if (assetName != null) {
            try {
                val raw = context.assets.open(assetName)
                // A .gz asset is wrapped so the reader sees decompressed bytes. Both forms must
                // hold the same top-level JSON array of article objects.
                val stream: InputStream = if (assetName.endsWith(".gz")) GZIPInputStream(raw) else raw

                stream.use { input ->
                    JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Fields start empty for each object, so a key missing from one
                            // article keeps its default rather than the previous article's value.
                            var lawTitle = ""
                            var category = ""
                            var chapter = ""
                            var section = ""
                            var articleNumber = ""
                            var articleNumberInt = 0
                            var title = ""
                            var content = ""
                            var note = ""
                            var tags = ""

                            reader.beginObject()
                            while (reader.hasNext()) {
                                // For an unrecognised key the value is skipped, so the reader
                                // stays positioned on the next name.
                                when (reader.nextName()) {
                                    "lawTitle" -> lawTitle = reader.safeNextString()
                                    "category" -> category = reader.safeNextString()
                                    "chapter" -> chapter = reader.safeNextString()
                                    "section" -> section = reader.safeNextString()
                                    "articleNumber" -> articleNumber = reader.safeNextString()
                                    "articleNumberInt" -> articleNumberInt = reader.safeNextInt()
                                    "title" -> title = reader.safeNextString()
                                    "content" -> content = reader.safeNextString()
                                    "note" -> note = reader.safeNextString()
                                    "tags" -> tags = reader.safeNextString()
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()

                            // An object without a law title or content is dropped. Any other field
                            // that is empty is kept as an empty string or 0.
                            if (lawTitle.isNotEmpty() && content.isNotEmpty()) {
                                articles.add(
                                    LawArticle(
                                        lawTitle = lawTitle,
                                        category = category,
                                        chapter = chapter,
                                        section = section,
                                        articleNumber = articleNumber,
                                        articleNumberInt = articleNumberInt,
                                        title = title,
                                        content = content,
                                        note = note,
                                        tags = tags
                                    )
                                )
                            }
                        }
                        reader.endArray()
                    }
                }
                Log.d(TAG, "Successfully loaded ${articles.size} articles from assets ($assetName)")
            } catch (e: Exception) {
                // Articles parsed before the error stay in the list and are returned, so the
                // caller may insert fewer articles than the asset holds.
                Log.e(TAG, "Failed to load laws data from assets", e)
            }
        } else {
            Log.e(TAG, "No laws_data asset found in assets folder")
        }
        // The list is empty when no asset exists or nothing parsed. prepopulateLaws then keeps the
        // existing rows, or seeds the table if it is empty.
        return articles
    }

    /**
     * Shared by both prepopulateLaws overloads, because the short one delegates to the long one.
     */
    private val seedMutex = Mutex()

    /**
     * Returns a new list of two built-in articles on each call. Fields not set here take
     * LawArticle's defaults.
     */
    fun getSeedArticles(): List<LawArticle> {
        return listOf(
            LawArticle(
                lawTitle = "قانون مدنی",
                category = "حقوقی",
                articleNumber = "1",
                articleNumberInt = 1,
                title = "مؤکداتی قرارداد",
                content = "قراردادهایی که به طریق صحیح واقع شده باشند، شریعت برای متعاملین به منزله قانون است."
            ),
            LawArticle(
                lawTitle = "قانون مدنی",
                category = "حقوقی",
                articleNumber = "125",
                articleNumberInt = 125,
                title = "تهاتر",
                content = "هر گاه دو نفر متقابلاً مدیون یک‌دیگر باشند و طرفین راضی شوند دین یکی در مقابل دین دیگری قرار بگیرد در صورتی که موضوع دو دین از یک جنس بوده و موعد تأدیه هم سر رسیده باشد تهاتر به عمل می‌آید."
            )
        )
    }
}
