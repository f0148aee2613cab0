package com.example.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object InitialLegalLaws {

    private val seedMutex = Mutex()

    suspend fun prepopulateLaws(lawDao: LawDao, context: Context?) {
        // The lock keeps the count check and the inserts of concurrent calls in this process from
        // interleaving, so the bank is not filled twice.
        seedMutex.withLock {
            val currentCount = lawDao.getArticlesCount()
            // At 5000 or more articles the bank counts as full. Below that, the asset load
            // replaces whatever is there, including the seed articles.
            if (currentCount >= 5000) {
                Log.d("InitialLegalLaws", "Laws bank already populated with $currentCount articles.")
                return
            }

            try {
                val gappaArticles = if (context != null) loadArticlesFromAssets(context) else emptyList()

                if (gappaArticles.isNotEmpty()) {
                    Log.d("InitialLegalLaws", "Loading ${gappaArticles.size} articles from assets...")
                    // Existing rows are cleared first so that they are replaced rather than mixed
                    // with the asset rows.
                    if (currentCount > 0) {
                        lawDao.clearAllArticles()
                    }
                    lawDao.insertArticles(gappaArticles)
                    Log.d("InitialLegalLaws", "Successfully populated laws bank with ${gappaArticles.size} articles.")
                } else {
                    // Seed only if the bank is still empty
                    if (currentCount == 0) {
                        val seeds = getSeedArticles()
                        lawDao.insertArticles(seeds)
                    }
                }
            } catch (e: Exception) {
                Log.e("InitialLegalLaws", "Error populating laws from assets", e)
                // Fallback to seeds if assets loading failed and bank is still empty
                if (lawDao.getArticlesCount() == 0) {
                    val seeds = getSeedArticles()
                    lawDao.insertArticles(seeds)
                }
            }
        }
    }

    /**
     * A missing asset file or a missing required key throws, so the whole list is lost, never a
     * partial one.
     */
    fun loadArticlesFromAssets(context: Context): List<LawArticle> {
        val rawJson = context.assets.open("gpna_laws.json").bufferedReader().use { it.readText() }
        val root = JSONObject(rawJson)
        val lawsArray = root.getJSONArray("laws")
        val result = mutableListOf<LawArticle>()
        for (i in 0 until lawsArray.length()) {
            val obj = lawsArray.getJSONObject(i)
            // Without lawId, the 1-based position is used; for example, the third entry gets 3.
            val lawOrder = obj.optInt("lawId", i + 1)
            result.add(
                LawArticle(
                    lawOrder = lawOrder,
                    lawName = obj.getString("lawName"),
                    articleNumber = obj.getString("articleNumber"),
                    articleTitle = obj.getString("articleTitle"),
                    articleText = obj.getString("articleText")
                )
            )
        }
        return result
    }

    fun getSeedArticles(): List<LawArticle> {
        return listOf(
            LawArticle(
                lawOrder = 1,
                lawName = "قانون مدنی",
                articleNumber = "1",
                articleTitle = "مؤکداتی قرارداد",
                articleText = "قراردادهایی که به طریق صحیح واقع شده باشند، شریعت برای متعاملین به منزله قانون است."
            ),
            LawArticle(
                lawOrder = 1,
                lawName = "قانون مدنی",
                articleNumber = "125",
                articleTitle = "تهاتر",
                articleText = "هر گاه دو نفر متقابلاً مدیون یک‌دیگر باشند و طرفین راضی شوند دین یکی در مقابل دین دیگری قرار بگیرد در صورتی که موضوع دو دین از یک جنس بوده و موعد تأدیه هم سر رسیده باشد تهاتر به عمل می‌آید."
            )
        )
    }
}
