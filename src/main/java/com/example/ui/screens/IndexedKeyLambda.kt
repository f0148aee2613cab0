/*
 * Wraps a per-item key function so it can be called by index through items[index].
 */
package com.example.ui.screens

internal class IndexedKeyLambda(
        private val key: (Any?) -> Any,
        private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
