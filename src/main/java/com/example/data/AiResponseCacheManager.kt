/*
 * Caches AI chat answers in memory and in a JSON file in app storage, so that a repeated question
 * can be answered without a new request. Prompts are normalized (Arabic letter forms to Persian
 * ones, Persian and Arabic-Indic digits to ASCII, punctuation and zero-width characters to spaces,
 * diacritics dropped) and then hashed with SHA-256 into a contextual key and a standalone key. A
 * lookup tries the contextual key first, then any entry with the same standalone key, then a
 * token-set Jaccard match, and each tier honours a seven-day TTL. Lookups, stores, counting and
 * warm-up first load the file once, then work under one lock. Each store or warm-up rewrites the
 * whole file.
 */
package com.example.data

import android.content.Context
import android.util.Log
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent smart response cache for Groq responses.
 * 
 * - Normalizes queries (Farsi/English digits, extra spaces, case).
 * - Keys by: normalized prompt + last user turn context + image hash + system profile.
 * - Stores in memory (LRU) + disk (JSON) + warm-starts from local Room database.
 */
object AiResponseCacheManager {
    private const val TAG = "AiResponseCache"
    private const val CACHE_FILE_NAME = "vakilino_ai_response_cache.json"
    /**
     * LruCache counts entries here, so this is a limit of 150 entries, not bytes.
     */
    private const val MAX_MEMORY_ENTRIES = 150
    /**
     * Applied when writing, after expired and rejected entries are filtered out, keeping the
     * newest by timestamp.
     */
    private const val MAX_DISK_ENTRIES = 200
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, measured from an entry's stored timestamp, which
     * hits never refresh.
     */
    private const val DEFAULT_TTL_MS = 7 * 24 * 60 * 60 * 1000L // 7 Days

    /**
     * Immutable; a hit replaces the entry with a copy under the same map key, and key is kept
     * inside the entry so persistence can write it out.
     */
    data class CachedAiEntry(
        val key: String,                // Exact context key (prompt + last user msg + image hash + profile)
        val standaloneKey: String,       // Query-only key (prompt + image hash + system)
        val normalizedPrompt: String,   // Normalized query for fuzzy fallback matching
        val response: String,           // Stable, complete AI answer
        val hasImage: Boolean,
        val timestamp: Long,
        val hitCount: Int = 1
    )

    /**
     * With no sizeOf override each entry weighs 1; get and put both mark an entry most recently
     * used.
     */
    private val memoryCache = object : LruCache<String, CachedAiEntry>(MAX_MEMORY_ENTRIES) {}
    /**
     * Read outside the lock by the fast path in ensureDiskLoaded, so the write must be visible
     * across threads.
     */
    @Volatile
    private var isDiskLoaded = false
    /**
     * Guards the cache's multi-step updates and every read or write of the cache file.
     */
    private val lock = Any()

    // Common Farsi/English stop words to exclude from semantic Jaccard fuzzy matching
    private val STOP_WORDS = setOf(
        "و", "در", "به", "از", "که", "این", "را", "با", "است", "برای", "آن", "یک", "هم",
        "تا", "کند", "بر", "شود", "یا", "شد", "خود", "ها", "های", "ما", "من", "تو", "شما",
        "لطفا", "سلام", "وقت", "بخیر", "خسته", "نباشید", "بفرمایید", "توضیح", "بده", "بدهید",
        "چیست", "چیه", "چطور", "چگونه", "آیا", "میشود", "می", "شود", "باشه", "باشد"
    )

    /**
     * Applies Farsi/English normalization, digit conversion to English, 
     * trimming, and reduction of multiple spaces to a single separator.
     */
    fun normalizePromptText(raw: String): String {
        // An empty result makes getCachedResponse and putCachedResponse skip the call entirely.
        if (raw.isBlank()) return ""
        val result = StringBuilder(raw.length)
        val trimmed = raw.trim().lowercase(Locale.ROOT)

        // Each character is mapped on its own, e.g. "What is Article 12?" becomes "what is article
        // 12" after lowercasing, '?' turned to a space and the final trim.
        for (i in trimmed.indices) {
            val char = trimmed[i]
            when {
                // 1. Persian/Arabic Yeh normalizations
                char == '\u064A' || char == '\u0626' || char == '\u0649' -> result.append('\u06CC')
                
                // 2. Persian/Arabic Kaf/Heh/Waw/Alef normalizations
                char == '\u0643' -> result.append('\u06A9')
                char == '\u0629' -> result.append('\u0647')
                char == '\u0624' -> result.append('\u0648')
                char == '\u0623' || char == '\u0625' || char == '\u0622' -> result.append('\u0627')
                
                // 3. Persian Digits to English digits
                char in '۰'..'۹' -> {
                    // E.g. '۷' has offset 7 from '۰', so '0' + 7 gives '7'.
                    val offset = char.code - '۰'.code
                    result.append(('0'.code + offset).toChar())
                }
                
                // 4. Arabic Indic Digits to English digits
                char in '٠'..'٩' -> {
                    // Same mapping for the Arabic-Indic block, e.g. '٣' gives offset 3 and becomes
                    // '3'.
                    val offset = char.code - '٠'.code
                    result.append(('0'.code + offset).toChar())
                }
                
                // 5. Replace zero-width / BOM characters with spaces
                char == '\u200C' || char == '\u200B' || char == '\u200D' || char == '\uFEFF' -> {
                    // A space rather than removal, so a word joined by a zero-width non-joiner
                    // ends up as two tokens after spaces are collapsed.
                    result.append(' ')
                }
                
                // 6. Replace punctuation that doesn't help semantic key matching with spaces
                char == '؟' || char == '?' || char == '.' || char == '،' || char == ',' || 
                char == '!' || char == ':' || char == ';' || char == '؛' || char == '"' || 
                char == '\'' || char == '«' || char == '»' || char == '(' || char == ')' || 
                char == '[' || char == ']' || char == '{' || char == '}' || char == '-' ||
                char == '_' || char == '/' -> {
                    // These characters become spaces, so "article 12?" and "article 12" normalize
                    // to the same text.
                    result.append(' ')
                }
                
                // 7. Skip Arabic diacritics (Harakat, Tashdid, Tanwin)
                char in '\u064B'..'\u065F' -> {
                    // skip completely to merge Kasrah/Fatha/Sukun variations
                }
                
                else -> result.append(char)
            }
        }
        
        // Reduces duplicate / tabulated spaces to single space separators
        return result.toString().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Returns (exact, standalone), each a 64-character hex hash; the two differ only in that the
     * exact source also carries the last user turn from history.
     */
    fun computeKeys(
        history: List<GroqClient.ChatMessage>,
        prompt: String,
        promptImageBase64: String?,
        promptImageBase64List: List<String>?,
        systemPromptExtra: String
    ): Pair<String, String> {
        val normalizedPrompt = normalizePromptText(prompt)
        val normalizedSystem = normalizePromptText(systemPromptExtra)

        val imageHashBuilder = StringBuilder()
        if (!promptImageBase64.isNullOrBlank()) {
            // Trimmed before hashing so surrounding whitespace in the Base64 text does not change
            // the key.
            imageHashBuilder.append(sha256(promptImageBase64.trim()))
        }
        if (!promptImageBase64List.isNullOrEmpty()) {
            promptImageBase64List.forEach { img ->
                if (img.isNotBlank()) {
                    // Each list image adds "|hash", so one image passed alone gives "h1" but the
                    // same image passed only in the list gives "|h1", producing different keys.
                    imageHashBuilder.append("|").append(sha256(img.trim()))
                }
            }
        }
        val imageHashPart = imageHashBuilder.toString()

        // Context part: last user turn in history (up to 300 chars)
        val lastUser = history.lastOrNull { it.role == "user" && it.text.isNotBlank() }
        // Picks the latest user message with text, normalized and cut to 300 characters, so
        // histories whose last user turns agree in those characters share an exact key.
        val userTurnContext = if (lastUser != null) normalizePromptText(lastUser.text).take(300) else ""

        // 1. Contextual Exact Key (includes conversation history context)
        val exactKeySource = "v1|p:$normalizedPrompt|ctx:$userTurnContext|img:$imageHashPart|prof:$normalizedSystem"
        
        // 2. Standalone Exact Key (purely matches standalone queries, ideal for single-turn questions)
        val standaloneKeySource = "v1|p:$normalizedPrompt|img:$imageHashPart|prof:$normalizedSystem"

        return Pair(sha256(exactKeySource), sha256(standaloneKeySource))
    }

    /**
     * Retrieves a cached high-quality completion response.
     */
    fun getCachedResponse(
        context: Context,
        history: List<GroqClient.ChatMessage>,
        prompt: String,
        promptImageBase64: String? = null,
        promptImageBase64List: List<String>? = null,
        systemPromptExtra: String = ""
    ): String? {
        // Returns before touching disk when the prompt is blank or becomes empty after
        // normalization.
        val normalizedPrompt = normalizePromptText(prompt)
        if (normalizedPrompt.isEmpty()) return null

        ensureDiskLoaded(context)

        // True when the single image or any list item is non-blank; this disables the fuzzy tier
        // and filters image entries out of it.
        val hasImage = !promptImageBase64.isNullOrBlank() || (promptImageBase64List?.any { it.isNotBlank() } == true)
        val (exactKey, standaloneKey) = computeKeys(history, prompt, promptImageBase64, promptImageBase64List, systemPromptExtra)
        // One clock reading is used for every TTL check in this call.
        val now = System.currentTimeMillis()

        // The whole three-tier search runs under the lock, so removals and hit updates cannot
        // interleave with stores or file writes.
        synchronized(lock) {
            // 1. Try precise exact contextual match
            val exactEntry = memoryCache.get(exactKey)
            if (exactEntry != null) {
                if (now - exactEntry.timestamp <= DEFAULT_TTL_MS && isValidCachedResponse(exactEntry.response)) {
                    // The copy keeps the original timestamp, so repeated hits never extend an
                    // entry's life.
                    memoryCache.put(exactKey, exactEntry.copy(hitCount = exactEntry.hitCount + 1))
                    Log.d(TAG, "Cache HIT (exact contextual, len=${normalizedPrompt.length})")
                    return exactEntry.response
                }
                // An expired or rejected entry is dropped from memory; the file still holds it
                // until the next write, which filters it again.
                memoryCache.remove(exactKey)
            }

            // 2. Try Standalone Key match (allows partial history shifts but identical prompt words)
            // Safe if history is empty, or if the query is substantial enough (meaning it isn't a generic "yes"/"ok")
            val isSubstantialQuery = normalizedPrompt.length >= 18
            // The length is counted after normalization; with non-empty history a prompt under 18
            // characters, such as a short reply, can only match on the exact context key.
            if (history.isEmpty() || isSubstantialQuery) {
                // snapshot() returns a copy, so put and remove inside the loop do not disturb
                // iteration; this scans up to 150 entries.
                for ((k, entry) in memoryCache.snapshot()) {
                    if (entry.standaloneKey == standaloneKey) {
                        if (now - entry.timestamp <= DEFAULT_TTL_MS && isValidCachedResponse(entry.response)) {
                            // k is the matched entry's own exact key, which differs from this
                            // call's exactKey, so the update stays under the original key.
                            memoryCache.put(k, entry.copy(hitCount = entry.hitCount + 1))
                            Log.d(TAG, "Cache HIT (standalone exact, len=${normalizedPrompt.length})")
                            return entry.response
                        }
                        // An expired or rejected match is removed and scanning continues; the
                        // first valid match in snapshot order is returned.
                        memoryCache.remove(k)
                    }
                }
            }

            // 3. Safe Fuzzy Match (using Jaccard similarity of key tokens) for standalone queries without images
            if (!hasImage && (history.isEmpty() || isSubstantialQuery) && normalizedPrompt.length >= 12) {
                // Needs at least 3 significant tokens on both sides before any similarity is
                // computed.
                val currentTokens = extractSignificantTokens(normalizedPrompt)
                if (currentTokens.size >= 3) {
                    var bestMatch: CachedAiEntry? = null
                    var bestSim = 0.0

                    for (entry in memoryCache.snapshot().values) {
                        if (!entry.hasImage && now - entry.timestamp <= DEFAULT_TTL_MS) {
                            if (isValidCachedResponse(entry.response)) {
                                val entryTokens = extractSignificantTokens(entry.normalizedPrompt)
                                if (entryTokens.size >= 3) {
                                    val sim = jaccardSimilarity(currentTokens, entryTokens)
                                    // Passing 0.88 needs near-identical sets: 8 shared tokens out
                                    // of a union of 9 gives 0.889 and passes, while 7 of 8 gives
                                    // 0.875 and fails; the strict > keeps the first entry among
                                    // equal scores.
                                    if (sim >= 0.88 && sim > bestSim) {
                                        bestSim = sim
                                        bestMatch = entry
                                    }
                                }
                            }
                        }
                    }

                    // Unlike the two exact tiers, a fuzzy hit neither increments hitCount nor
                    // changes recency, because it reads from the snapshot.
                    if (bestMatch != null) {
                        Log.d(TAG, "Cache HIT (fuzzy similarity=${"%.2f".format(bestSim)}, len=${normalizedPrompt.length})")
                        return bestMatch.response
                    }
                }
            }
        }
        // Reached when all three tiers miss or are skipped.
        return null
    }

    /**
     * Saves a successful AI response to the local smart cache (memory + disk).
     */
    fun putCachedResponse(
        context: Context,
        history: List<GroqClient.ChatMessage>,
        prompt: String,
        promptImageBase64: String? = null,
        promptImageBase64List: List<String>? = null,
        systemPromptExtra: String = "",
        response: String
    ) {
        // The response is trimmed before it is checked and stored.
        val normalizedResponse = response.trim()
        if (!isValidCachedResponse(normalizedResponse)) return

        val normalizedPrompt = normalizePromptText(prompt)
        if (normalizedPrompt.isEmpty()) return

        // Loading first merges the file into memory, so the full rewrite below does not drop
        // entries that were only on disk.
        ensureDiskLoaded(context)

        val hasImage = !promptImageBase64.isNullOrBlank() || (promptImageBase64List?.any { it.isNotBlank() } == true)
        val (exactKey, standaloneKey) = computeKeys(history, prompt, promptImageBase64, promptImageBase64List, systemPromptExtra)

        // A store always starts fresh, with hitCount 1 and the current time, even when it replaces
        // an entry that was hit before.
        val entry = CachedAiEntry(
            key = exactKey,
            standaloneKey = standaloneKey,
            normalizedPrompt = normalizedPrompt,
            response = normalizedResponse,
            hasImage = hasImage,
            timestamp = System.currentTimeMillis(),
            hitCount = 1
        )

        synchronized(lock) {
            // Replaces any entry under the same exact key; other entries with the same standalone
            // key remain.
            memoryCache.put(exactKey, entry)
            // Every store rewrites the whole file synchronously on the calling thread while
            // holding the lock.
            persistToDiskLocked(context)
        }
    }

    fun clearCache(context: Context? = null) {
        synchronized(lock) {
            memoryCache.evictAll()
            // Marking the cache as loaded stops a later call from reading the file back in;
            // without a context the file stays until the next write overwrites it.
            isDiskLoaded = true
            if (context != null) {
                try {
                    val file = File(context.filesDir, CACHE_FILE_NAME)
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to delete disk cache file: ${e.message}")
                }
            }
        }
    }

    fun getCachedEntryCount(context: Context): Int {
        // Loads the file first so the count includes persisted entries; expired entries still in
        // memory are counted too.
        ensureDiskLoaded(context)
        return synchronized(lock) { memoryCache.snapshot().size }
    }

    /**
     * Warms up the smart cache from the local Room chat database.
     * Extracts historical user/model sequence turns and caches them to reuse identical
     * user queries immediately.
     */
    suspend fun warmUpFromLocalDatabase(context: Context, chatDao: ChatDao?) {
        // With no DAO the method returns without loading anything.
        if (chatDao == null) return
        ensureDiskLoaded(context)

        try {
            val allMessages = chatDao.getAllMessagesList()
            // Fewer than two messages cannot form a question and answer pair.
            if (allMessages.size < 2) return

            // The profile is read once, so imported keys match later lookups only when the same
            // systemPromptExtra is passed.
            val profileSnapshot = UserProfileManager(context).getSystemPromptExtra()
            var importedCount = 0

            // Shared across sessions but cleared per session, so context never crosses from one
            // session into another.
            val priorHistory = mutableListOf<GroqClient.ChatMessage>()
            // groupBy keeps the DAO's message order inside each session, and the pairing below
            // depends on that order.
            val sessionsMap = allMessages.groupBy { it.sessionId }
            
            for ((_, messages) in sessionsMap) {
                priorHistory.clear()
                for (i in messages.indices) {
                    val msg = messages[i]
                    // A user message with an image URI is never imported as a question, but it is
                    // still added to the history below.
                    if (msg.role == "user" && msg.text.isNotBlank() && msg.imageUri.isNullOrBlank()) {
                        val nextMsg = messages.getOrNull(i + 1)
                        // Only the message directly after the question counts, and only when its
                        // role is "model" or "assistant" and it passes validation.
                        if (nextMsg != null && (nextMsg.role == "model" || nextMsg.role == "assistant") && isValidCachedResponse(nextMsg.text)) {
                            val normalizedQuery = normalizePromptText(msg.text)
                            if (normalizedQuery.isNotEmpty()) {
                                // Keys use the turns before this message, so the context part
                                // comes from the previous user message in the same session.
                                val (exactKey, standaloneKey) = computeKeys(priorHistory, msg.text, null, null, profileSnapshot)
                                
                                synchronized(lock) {
                                    // Existing entries are never overwritten, and the answer's
                                    // createdAt is stored as the timestamp so its age counts from
                                    // when it was written.
                                    if (memoryCache.get(exactKey) == null && System.currentTimeMillis() - nextMsg.createdAt <= DEFAULT_TTL_MS) {
                                        memoryCache.put(exactKey, CachedAiEntry(
                                            key = exactKey,
                                            standaloneKey = standaloneKey,
                                            normalizedPrompt = normalizedQuery,
                                            response = nextMsg.text.trim(),
                                            hasImage = false,
                                            timestamp = nextMsg.createdAt,
                                            hitCount = 1
                                        ))
                                        importedCount++
                                    }
                                }
                            }
                        }
                    }
                    // Track conversation flow history for context-based key generation
                    priorHistory.add(GroqClient.ChatMessage(msg.role, msg.text, msg.imageUri, msg.id))
                }
            }

            // The file is written once after the import rather than once per pair.
            if (importedCount > 0) {
                synchronized(lock) {
                    persistToDiskLocked(context)
                }
                Log.d(TAG, "Warmed up AI cache with $importedCount historical Q&A pairs from Room DB")
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed; entries imported before an exception stay in
            // memory but reach disk only on the next write.
            Log.w(TAG, "Failed to warm up AI cache from database: ${e.message}")
        }
    }

    // ─── Helper Utilities ───

    private fun isValidCachedResponse(response: String): Boolean {
        val cleaned = response.trim()
        // Anything under 10 characters after trimming is never cached or served.
        if (cleaned.length < 10) return false
        
        val invalidMarkers = "\u2696\uFE0F \u00AB\u0627\u0631\u062A\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06CC \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062F. \u0644\u0637\u0641\u0627\u064B \u0627\u062A\u0635\u0627\u0644 \u0627\u06CC\u0646\u062A\u0631\u0646\u062A \u062E\u0648\u062F \u0631\u0627 \u0628\u0631\u0631\u0633\u06CC \u06A9\u0631\u062F\u0647 \u0648 \u062F\u0648\u0628\u0627\u0631\u0647 \u062A\u0644\u0627\u0634 \u06A9\u0646\u06CC\u062F.\u00BB"
        // Rejects a response that equals this fixed string exactly.
        if (cleaned == invalidMarkers) return false
        
        // Block fallback error strings from being cached on disk/memory
        if (cleaned.contains("\u0627\u0631\u062A\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06CC \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062F")) return false
        // This check runs on store, load, lookup, warm-up and write alike, so a response
        // containing either substring is neither kept nor served.
        if (cleaned.contains("\u06A9\u0644\u06CC\u062F \u062F\u0633\u062A\u0631\u0633\u06CC \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06CC")) return false
        
        return true
    }

    private fun extractSignificantTokens(normalizedText: String): Set<String> {
        // Splitting on a single space is enough because normalized text has no runs of whitespace;
        // e.g. "what is article 12" gives {what, is, article, 12}, since only the listed stop
        // words and one-character tokens are dropped.
        return normalizedText.split(" ")
            .map { it.trim() }
            .filter { it.length >= 2 && it !in STOP_WORDS }
            .toSet()
    }

    /**
     * Intersection over union, e.g. {a,b,c} and {b,c,d} share 2 of 4 distinct tokens, giving 0.5.
     */
    private fun jaccardSimilarity(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        var intersection = 0
        for (token in a) {
            if (token in b) {
                intersection++
            }
        }
        val union = a.size + b.size - intersection
        // The union is always positive here because both sets are non-empty.
        return if (union > 0) intersection.toDouble() / union.toDouble() else 0.0
    }

    private fun ensureDiskLoaded(context: Context) {
        // Fast path outside the lock, then a second check inside it, so the file is read at most
        // once per process.
        if (isDiskLoaded) return
        synchronized(lock) {
            if (isDiskLoaded) return
            // Set before reading, so a missing, empty or corrupt file is not read again on later
            // calls.
            isDiskLoaded = true

            try {
                val file = File(context.filesDir, CACHE_FILE_NAME)
                // Because synchronized is inline, this return leaves ensureDiskLoaded itself.
                if (!file.exists()) return

                val jsonStr = file.readText()
                if (jsonStr.isBlank()) return

                val now = System.currentTimeMillis()
                val jsonArray = JSONArray(jsonStr)

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val key = obj.optString("key")
                    // Records without a standaloneKey fall back to the exact key.
                    val standaloneKey = obj.optString("standaloneKey", key)
                    val normalizedPrompt = obj.optString("normalizedPrompt")
                    val response = obj.optString("response")
                    val hasImage = obj.optBoolean("hasImage", false)
                    // A missing timestamp reads as 0 and is therefore treated as expired and
                    // skipped.
                    val timestamp = obj.optLong("timestamp", 0L)
                    val hitCount = obj.optInt("hitCount", 1)

                    if (key.isNotBlank() && response.isNotBlank() && (now - timestamp <= DEFAULT_TTL_MS)) {
                        if (isValidCachedResponse(response)) {
                            // Loaded entries go into the same 150-entry LruCache, so a longer file
                            // cannot all stay in memory.
                            memoryCache.put(key, CachedAiEntry(
                                key = key,
                                standaloneKey = standaloneKey,
                                normalizedPrompt = normalizedPrompt,
                                response = response,
                                hasImage = hasImage,
                                timestamp = timestamp,
                                hitCount = hitCount
                            ))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not load AI response cache from disk: ${e.message}")
            }
        }
    }

    /**
     * Must be called while holding lock; both callers wrap it in synchronized.
     */
    private fun persistToDiskLocked(context: Context) {
        try {
            val now = System.currentTimeMillis()
            // Expired and rejected entries are left out of the file but are not removed from
            // memory here.
            val validEntries = memoryCache.snapshot().values.filter { now - it.timestamp <= DEFAULT_TTL_MS }
                .filter { isValidCachedResponse(it.response) }
                .sortedByDescending { it.timestamp }
                .take(MAX_DISK_ENTRIES)

            val jsonArray = JSONArray()
            for (entry in validEntries) {
                val obj = JSONObject().apply {
                    put("key", entry.key)
                    put("standaloneKey", entry.standaloneKey)
                    put("normalizedPrompt", entry.normalizedPrompt)
                    put("response", entry.response)
                    put("hasImage", entry.hasImage)
                    put("timestamp", entry.timestamp)
                    put("hitCount", entry.hitCount)
                }
                jsonArray.put(obj)
            }

            val file = File(context.filesDir, CACHE_FILE_NAME)
            // writeText replaces the file's contents and writes UTF-8 by default.
            file.writeText(jsonArray.toString())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist AI response cache to disk: ${e.message}")
        }
    }

    /**
     * 32 digest bytes become 64 lowercase hex characters; %02x on a negative byte still gives two
     * digits, e.g. -1 becomes "ff".
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(2 * hashBytes.size)
        for (b in hashBytes) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
