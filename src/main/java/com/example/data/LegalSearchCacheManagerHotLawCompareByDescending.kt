/*
 * Orders hot law query entries by hitCount, highest first, by swapping the arguments; other
 * element types throw ClassCastException.
 */
package com.example.data

import kotlin.comparisons.compareValues

/**
 * Comparator helper: compareByDescending.
 */
class LegalSearchCacheManagerHotLawCompareByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aa = a as LegalSearchCacheManager.HotLawQueryEntry
        val bb = b as LegalSearchCacheManager.HotLawQueryEntry
        return compareValues(bb.hitCount, aa.hitCount)
    }
}
