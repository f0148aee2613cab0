/*
 * Breaks ties left by the previous comparator using lastAccessedAt, most recent first; any
 * non-zero earlier result is returned unchanged.
 */
package com.example.data

import kotlin.comparisons.compareValues

/**
 * Comparator helper: thenByDescending.
 */
class LegalSearchCacheManagerHotBookThenByDescending<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = previous.compare(a, b)
        if (r != 0) return r
        val aa = a as LegalSearchCacheManager.HotBookQueryEntry
        val bb = b as LegalSearchCacheManager.HotBookQueryEntry
        // The arguments are swapped, so an entry accessed at 500 sorts before one accessed at 300.
        return compareValues(bb.lastAccessedAt, aa.lastAccessedAt)
    }
}
