/*
 * Holds counts of offline cached legal content; the total of documents adds only laws and book
 * pages.
 */
package com.example.data

data class OfflineLegalCacheStats(
    val cachedLawsCount: Int = 0,
    val cachedBookPagesCount: Int = 0,
    val frequentlyAccessedCount: Int = 0,
    val cachedSearchQueriesCount: Int = 0
) {
    val totalCachedDocs: Int
        get() = cachedLawsCount + cachedBookPagesCount
}
