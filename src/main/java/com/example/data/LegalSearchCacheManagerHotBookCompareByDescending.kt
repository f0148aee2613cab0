/*
 * Orders hot book query entries by hitCount, highest first, by swapping the arguments; other
 * element types throw ClassCastException.
 */
package com.example.data

import kotlin.comparisons.compareValues

/**
 * Comparator: compareByDescending.
 */
class LegalSearchCacheManagerHotBookCompareByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aa = a as LegalSearchCacheManager.HotBookQueryEntry
        val bb = b as LegalSearchCacheManager.HotBookQueryEntry
        return compareValues(bb.hitCount, aa.hitCount)
    }
}
