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
    private const val MIN_REQUIRED_ARTICLES = 5000

    suspend fun prepopulateLaws(context: Context? = null, lawDao: LawDao): Unit = withContext(Dispatchers.IO) {
        // Seed completely. Prevent parallel concurrent runs from duplicating the entire corpus simultaneously
        seedMutex.withLock {
            // The whole table is loaded only to get its size.
            val currentCount = lawDao.getAllArticlesOnce().size

            // Below 5000 rows the table counts as partial and is cleared before reseeding, so an
            // interrupted seed is redone from scratch on the next call rather than topped up.
            if (currentCount < MIN_REQUIRED_ARTICLES) {
                // Incomplete data: clear the table before reseeding
                lawDao.clearAll()
            } else {
                // Already populated, skip seeding
                return@withLock
            }

            val articles = mutableListOf<LawArticle>()

            try {
                val loadedFromAssets = if (context != null) loadArticlesFromAssets(context) else emptyList()
                if (loadedFromAssets.isNotEmpty()) {
                    articles.addAll(loadedFromAssets)
                    Log.d(TAG, "Successfully loaded 3500+ articles from prebuilt assets JSON")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to read asset JSON parse", e)
            }

            // When nothing loaded, the table stays empty after the clear above.
            if (articles.isNotEmpty()) {
                // Bulk upsert the loaded articles
                lawDao.bulkUpsertLaws(articles)
                Log.d(TAG, "Inserted / Updated ${articles.size} articles structurally in DB")
            } else {
                Log.e(TAG, "No articles could be loaded from assets to seed the database.")
            }
        }
    }

    /**
     * With no context the asset load is skipped, so an under-populated table is cleared and left
     * empty.
     */
    suspend fun prepopulateLaws(lawDao: LawDao) = prepopulateLaws(null, lawDao)

    // Streaming reader with explicit non-null defaults so malformed/partial
    // article objects never produce "null values to non-null type mapping" crashes.
    private fun JsonReader.safeNextString(): String =
        if (peek() == JsonToken.NULL) { nextNull(); "" } else nextString()

    /**
     * A null or unparseable number becomes 0 rather than failing the whole article.
     */
    private fun JsonReader.safeNextInt(): Int =
        if (peek() == JsonToken.NULL) { nextNull(); 0 } else {
            try { nextInt() } catch (_: Exception) { 0 }
        }

    private fun loadArticlesFromAssets(context: Context): List<LawArticle> {
        // Presized to avoid repeated growth while the corpus is streamed in.
        val articles = ArrayList<LawArticle>(6200)
        val assetNames = listOf("laws_data.json", "laws_data.json.gz")
        // Opening and closing only probes whether the asset exists; the plain JSON is preferred
        // over the gzipped copy when both are present.
        val assetName = assetNames.firstOrNull { name ->
            try { context.assets.open(name).close(); true } catch (_: Exception) { false }
        }

        if (assetName != null) {
            try {
                val raw = context.assets.open(assetName)
                val stream: InputStream = if (assetName.endsWith(".gz")) GZIPInputStream(raw) else raw

                // Closing the outer stream also closes the raw asset stream wrapped inside the
                // GZIP stream.
                stream.use { input ->
                    JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                        reader.beginArray()
                        while (reader.hasNext()) {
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

                            // Articles without a lawTitle or content are dropped; every other
                            // missing field keeps its "" or 0 default.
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
                // Articles parsed before a mid-stream failure are still returned, so a partial
                // list can be inserted and then cleared again by the next run's count check.
                Log.e(TAG, "Failed to load laws data from assets", e)
            }
        } else {
            Log.e(TAG, "No laws_data asset found in assets folder")
        }
        return articles
    }

    private val seedMutex = Mutex()

}
