/*
 * Adds a tie-breaker to a given comparator for hot book query entries: the comparator's nonzero
 * answer is kept, and ties go to recency.
 */
package com.example.data

class TrimHotBookQueriesThenByDescending(private val previous: Comparator<LegalSearchCacheManager.HotBookQueryEntry>) : Comparator<LegalSearchCacheManager.HotBookQueryEntry> {
                        override fun compare(a: LegalSearchCacheManager.HotBookQueryEntry, b: LegalSearchCacheManager.HotBookQueryEntry): Int {
                            val result = previous.compare(a, b)
                            if (result != 0) return result
                            // Arguments are reversed, so the entry with the larger last-access
                            // time, for example 300 over 150, comes first.
                            return compareValues(b.lastAccessedAt, a.lastAccessedAt)
                        }
                    }
