/*
 * Sorts hot law query entries with the most hits first by comparing b's count before a's.
 */
package com.example.data

class TrimHotLawQueriesCompareByDescending : Comparator<LegalSearchCacheManager.HotLawQueryEntry> {
                        override fun compare(a: LegalSearchCacheManager.HotLawQueryEntry, b: LegalSearchCacheManager.HotLawQueryEntry) = compareValues(b.hitCount, a.hitCount)
                    }
