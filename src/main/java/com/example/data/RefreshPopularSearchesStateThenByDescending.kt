/*
 * Wraps another comparator for hot law query entries: its nonzero result decides the order, and
 * only a tie falls through to the access time.
 */
package com.example.data

class RefreshPopularSearchesStateThenByDescending(private val previous: Comparator<LegalSearchCacheManager.HotLawQueryEntry>) : Comparator<LegalSearchCacheManager.HotLawQueryEntry> {
                    override fun compare(a: LegalSearchCacheManager.HotLawQueryEntry, b: LegalSearchCacheManager.HotLawQueryEntry): Int {
                        val result = previous.compare(a, b)
                        if (result != 0) return result
                        // The arguments are swapped, so for access times 200 and 100 the entry at
                        // 200 sorts first.
                        return compareValues(b.lastAccessedAt, a.lastAccessedAt)
                    }
                }
