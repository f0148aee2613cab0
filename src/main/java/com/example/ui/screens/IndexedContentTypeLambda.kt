/*
 * Wraps a per-item content-type function so it can be called by index, looking up items[index]
 * first.
 */
package com.example.ui.screens

internal class IndexedContentTypeLambda(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
