/*
 * Orders hot book query entries by descending hit count, since the second argument is compared
 * first.
 */
package com.example.data

class TrimHotBookQueriesCompareByDescending : Comparator<LegalSearchCacheManager.HotBookQueryEntry> {
                        override fun compare(a: LegalSearchCacheManager.HotBookQueryEntry, b: LegalSearchCacheManager.HotBookQueryEntry) = compareValues(b.hitCount, a.hitCount)
                    }
